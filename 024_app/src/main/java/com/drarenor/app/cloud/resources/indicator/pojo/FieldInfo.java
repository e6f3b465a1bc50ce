/*
 * Describes a source column, optionally renamed for the stats table, and builds the matching
 * select expression. A free-form attribute map lets callers tag fields, for example to mark the
 * resource-owner appId column.
 */
package com.drarenor.app.cloud.resources.indicator.pojo;

import java.util.HashMap;
import java.util.Map;

/**
 * 栏位信息
 * 
 */
public class FieldInfo {

	/**
	 * 栏位名称
	 */
	private String name;

	private String aliasNameForStatsTable;

	public String getName() {
		return this.name;
	}

	public String getAliasNameForStatsTable() {
		return this.aliasNameForStatsTable;
	}

	public void setAliasNameForStatsTable(String aliasNameForStatsTable) {
		this.aliasNameForStatsTable = aliasNameForStatsTable;
	}

	public FieldInfo(String name) {
		this.name = name;
	}

	public FieldInfo(String name, String aliasNameForStatsTable) {
		this.name = name;
		this.aliasNameForStatsTable = aliasNameForStatsTable;
	}

	/**
	 * An empty alias counts as no alias, just like null.
	 */
	public boolean hasAlias() {
		return (this.aliasNameForStatsTable != null) && (!this.aliasNameForStatsTable.isEmpty());
	}

	/**
	 * For example, name "usage" with alias "amt" gives "usage as amt"; with no alias it gives just
	 * "usage".
	 */
	public String getSelectFieldName() {
		if (this.hasAlias()) {
			return String.format("%s as %s", this.name, this.aliasNameForStatsTable);
		}

		return this.name;
	}

	/**
	 * Per-instance tags keyed by attribute name; putting the same key again overwrites the value.
	 */
	private Map<String,Object> attributes = new HashMap<>();

	public void putAttribute(String attribute, Object value){
		this.attributes.put(attribute, value);
	}

	public Object getAttribute(String attribute){
		return this.attributes.get(attribute);
	}

}
