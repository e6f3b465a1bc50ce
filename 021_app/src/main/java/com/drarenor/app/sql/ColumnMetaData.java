/*
 * Plain holder for one column's name, type name, size and remark, linked to its table.
 */
package com.drarenor.app.sql;

public class ColumnMetaData {
	
	public TableMetaData tableMetaData;
	
	public String name;
	
	public String typeName;
	
	public int size;
	
	public String remark;
	
}
