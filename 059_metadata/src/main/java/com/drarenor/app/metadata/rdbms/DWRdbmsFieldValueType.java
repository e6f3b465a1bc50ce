/*
 * String constants naming the value types of table fields, plus a check for the numeric ones.
 */
package com.drarenor.app.metadata.rdbms;

/**
 * The value types of table fields, as {@link DWRdbmsUtils} creates them.
 */
public final class DWRdbmsFieldValueType {

	public static final String STRING = "STRING";
	public static final String JSON = "JSON";
	public static final String INT = "INT";
	public static final String DECIMAL = "DECIMAL";
	public static final String DATE = "DATE";
	public static final String DATETIME = "DATETIME";

	private DWRdbmsFieldValueType() {
	}

	/**
	 * The comparison ignores case, so int or Decimal also count, and a null value type gives
	 * false.
	 */
	public static boolean isNumericType(DWRdbmsField field) {
		String valueType = field.getValueType();
		return INT.equalsIgnoreCase(valueType) || DECIMAL.equalsIgnoreCase(valueType);
	}
}
