/*
 * Static factories for table metadata and its fields, one per value type; each fixes the value
 * type and passes the remaining arguments to a DWRdbmsField constructor.
 */
package com.drarenor.app.metadata.rdbms;

/**
 * Creates table metadata and its fields by value type.
 */
public final class DWRdbmsUtils {

	private DWRdbmsUtils() {
	}

	public static DWRdbmsMetadata createMetadata(String name) {
		return new DWRdbmsMetadata(name);
	}

	/**
	 * String, JSON and integer fields take no scale, so 0 is passed for it.
	 */
	public static DWRdbmsField createStringField(String name, int size, boolean nullable, boolean primaryKey, String defaultValue) {
		return new DWRdbmsField(name, DWRdbmsFieldValueType.STRING, size, 0, nullable, primaryKey, defaultValue);
	}

	public static DWRdbmsField createJsonField(String name, int size, boolean nullable, boolean primaryKey, String defaultValue) {
		return new DWRdbmsField(name, DWRdbmsFieldValueType.JSON, size, 0, nullable, primaryKey, defaultValue);
	}

	public static DWRdbmsField createIntegerField(String name, int size, boolean nullable, boolean primaryKey, String defaultValue) {
		return new DWRdbmsField(name, DWRdbmsFieldValueType.INT, size, 0, nullable, primaryKey, defaultValue);
	}

	/**
	 * Unlike the other factories, decimal takes a scale and no primary-key flag, and uses the
	 * six-argument DWRdbmsField constructor.
	 */
	public static DWRdbmsField createDecimalField(String name, int size, boolean nullable, int scale, String defaultValue) {
		return new DWRdbmsField(name, DWRdbmsFieldValueType.DECIMAL, size, scale, nullable, defaultValue);
	}

	/**
	 * Date and datetime fields take neither size nor scale, so both are passed as 0.
	 */
	public static DWRdbmsField createDateField(String name, boolean nullable, boolean primaryKey, String defaultValue) {
		return new DWRdbmsField(name, DWRdbmsFieldValueType.DATE, 0, 0, nullable, primaryKey, defaultValue);
	}

	public static DWRdbmsField createDatetimeField(String name, boolean nullable, boolean primaryKey, String defaultValue) {
		return new DWRdbmsField(name, DWRdbmsFieldValueType.DATETIME, 0, 0, nullable, primaryKey, defaultValue);
	}
}
