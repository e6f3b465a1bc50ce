/*
 * Carries the table name, primary key values and version value used for an optimistic locking
 * check, and renders them for messages.
 */
package com.drarenor.app.data;

import com.drarenor.app.data.exceptions.DWDataException;

import java.util.Map;

public class DWDataOptimisticLockingInfo {
	private String tableName;
	/**
	 * Stored as the reference passed in, with no null or content check.
	 */
	private Map<String, Object> primaryKeyInfo;
	private Object version;
	
	public DWDataOptimisticLockingInfo(String tableName){
		this.tableName = tableName;
	}
	
	public void setPrimaryKeyInfo(Map<String, Object> primaryKeyInfo){
		this.primaryKeyInfo = primaryKeyInfo;
	}
	
	public void setLockingVersion(Object version){
		// A null version is refused with code 13022. The primary key map has no such check.
		if(version == null){
			throw new DWDataException("13022", "The version's value can not be null!");
		}
		this.version = version;
	}

	public Object getLockingVersion(){
		return this.version;
	}
	
	@Override
	public String toString(){
		// For example, this yields "Table(orders) Primary Key({id=5}) Version(3)". Unset fields
		// print as null.
		StringBuilder sb = new StringBuilder();

		sb.append("Table(").append(this.tableName).append(")")
			.append(" Primary Key(").append(this.primaryKeyInfo).append(")")
			.append(" Version(").append(this.version).append(")");
		
		return sb.toString();
	}
}
