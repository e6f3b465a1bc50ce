/*
 * Builds a query info that matches any of a list of object ids. Each oid becomes a nested
 * condition of equality tests joined by AND, and those nested conditions are joined by OR under
 * the top condition.
 */
package com.drarenor.app.dao;

import java.util.List;
import java.util.Map;

public final class DWQueryInfoBuilder {

	private String primaryKeyName;
	private List<Object> oids;

	/**
	 * Has no way to set a primary key name, so any oid that is not a map throws.
	 */
	public static DWQueryInfo create(List<Object> oids) {
		DWQueryInfoBuilder builder = new DWQueryInfoBuilder();
		builder.setOids(oids);
		return builder.create();
	}

	public DWQueryInfo create() {
		DWQueryInfo queryInfo = new DWQueryInfo();

		// With no oids, the result is a query info with an empty condition.
		if (this.oids == null) {
			return queryInfo;
		}
		queryInfo.getCondition().ORJoin();
		this.oids.stream().forEach(oid -> {
			DWQueryCondition condition = new DWQueryCondition();
			// A map oid compares each key column with its value, so {a=1, b=2} gives (a = 1 AND b
			// = 2), because the nested condition's unset operator reads as AND. Any other oid is
			// compared with the primary key column.
			if (oid instanceof Map) {
				Map<?, ?> mapOid = (Map<?, ?>)oid;

				for (Map.Entry<?, ?> item : mapOid.entrySet()) {
					condition.addEqualInfo((String)item.getKey(), item.getValue());
				}
			}
			else {
				if (primaryKeyName == null || this.primaryKeyName.isEmpty()) {
					throw new IllegalArgumentException("oid is not Map, so primaryKeyName can not be null or empty!");
				}
				condition.addEqualInfo(this.primaryKeyName, oid);
			}
			queryInfo.getCondition().addCondition(condition);
		});
		return queryInfo;
	}

	public DWQueryInfoBuilder setOids(List<Object> oids) {
		this.oids = oids;
		return this;
	}

	public DWQueryInfoBuilder setPrimaryKeyName(String name) {
		primaryKeyName = name;
		return this;
	}
}
