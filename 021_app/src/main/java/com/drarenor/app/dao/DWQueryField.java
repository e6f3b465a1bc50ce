package com.drarenor.app.dao;

/**
 * One condition item: field name, comparison operator and the value(s) compared with.
 */
public class DWQueryField implements DWQueryElement {

	private static final long serialVersionUID = 1L;

	private String name;
	private DWQueryValueOperator operator;
	private Object[] values;
	// 所属表名，计算字段时使用
	private String tableName;

	/**
	 * Leaves values null; getFirstValue handles that.
	 */
	public DWQueryField() {
	}

	public DWQueryField(String name, DWQueryValueOperator operator, Object... values) {
		this.name = name;
		this.operator = operator;
		// a single null argument arrives as a null array; keep it as one null value
		this.values = values == null ? new Object[] { null } : values;
	}

	public String getName() {
		return this.name;
	}

	public DWQueryValueOperator getOperator() {
		return this.operator;
	}

	public Object[] getValues() {
		return this.values;
	}

	/**
	 * @return the first value, null when there is none
	 */
	public Object getFirstValue() {
		// Gives null both for no values and for a single null value.
		return this.values == null || this.values.length == 0 ? null : this.values[0];
	}

	public String getTableName() {
		return this.tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	@Override
	public String toString() {
		return this.name + " " + this.operator + " " + java.util.Arrays.toString(this.values);
	}
}
