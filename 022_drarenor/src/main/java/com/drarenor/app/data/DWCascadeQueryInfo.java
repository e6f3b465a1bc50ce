/*
 * Describes one cascade query as a primary table name, a reference table name and a DWQueryInfo
 * that holds the field conditions. The add methods pass each condition to that query info and
 * return it for chaining.
 */
package com.drarenor.app.data;

import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWQueryValueOperator;
import com.drarenor.app.data.exceptions.DWDataException;

public class DWCascadeQueryInfo {
	
	protected String primary;
	protected String reference;
	protected DWQueryInfo queryInfo;
	
	public DWCascadeQueryInfo() {
		this.queryInfo = new DWQueryInfo();
	}
	
	public DWCascadeQueryInfo(String primaryTableName,String referenceTableName) {
		this.queryInfo = new DWQueryInfo();
		this.primary = primaryTableName;
		this.reference = referenceTableName;
	}
	
	public String getPrimary() {
		return this.primary;
	}
	
	public String getReference() {
		return this.reference;
	}
	
	public DWQueryInfo addFieldInfo(String name, DWQueryValueOperator operator, Object... values) {
		return this.queryInfo.addFieldInfo(name, operator, values);
	}
	
	public DWQueryInfo addEqualInfo(String name,Object value) {
		return this.queryInfo.addEqualInfo(name, value);
	}
	
	public DWQueryInfo addBetweenInfo(String name, Object value1,Object value2) {
		return this.queryInfo.addBetweenInfo(name, value1, value2);
	}
	
	public DWQueryInfo getQueryInfo() {
		return this.queryInfo;
	}
	
	/**
	 * A null argument is ignored and the current query info is kept, and so is one whose table
	 * name is null. One that names a table must match reference, ignoring case, or DWDataException
	 * is thrown.
	 */
	public void setQueryInfo(DWQueryInfo queryInfo) {
		if(queryInfo == null) {
			return;
		}
		
		if(queryInfo != null && queryInfo.getTableName() != null) {
            if(queryInfo.getTableName().equalsIgnoreCase(reference)) {
            	this.queryInfo = queryInfo;
            } else {
            	throw new DWDataException("Cascade Query reference table and Query Info table is not equal!");
            }
		}
	}
	
}
