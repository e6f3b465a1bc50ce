/*
 * Pairs a primary name with a reference name, together with query info. The add methods pass their
 * arguments to queryInfo and return what it returns.
 */
package com.drarenor.app.data;

import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWQueryValueOperator;

@Deprecated
public class DWRelationshipInfo {
	protected String primary;
	protected String reference;
	protected DWQueryInfo queryInfo;
	
	public DWRelationshipInfo() {}
	
	public DWRelationshipInfo(String primary, String reference) {
		super();
		this.primary = primary;
		this.reference = reference;
	}
	
	public String getPrimary() {
		return this.primary;
	}
	public String getReference() {
		return this.reference;
	}

	/**
	 * The values are passed on as one array, so an operator that takes several values receives
	 * them all.
	 */
	public DWQueryInfo addFieldInfo(String name, DWQueryValueOperator operator, Object... values) {
		return this.queryInfo.addFieldInfo(name, operator, values);
	}

	public DWQueryInfo addEqualInfo(String name, Object value) {
		return this.queryInfo.addEqualInfo(name, value);
	}

	public DWQueryInfo addBetweenInfo(String name, Object value1, Object value2) {
		return this.queryInfo.addBetweenInfo(name, value1, value2);
	}
}
