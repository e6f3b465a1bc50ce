/*
 * Describes one column for DDL generation as a mutable bean whose setters return this, so a column
 * can be built in one chained expression such as new Field("id",
 * DataTypeEnum.BIGINT).setPK(true).setAutoIncrement(true). Columns start nullable, and marking one
 * as primary key forces it NOT NULL.
 */
package com.drarenor.app.ddl.model;

import com.drarenor.app.ddl.enums.DataTypeEnum;

/**
 * A column of a table to create or change. Size and scale left null take the data type's
 * defaults.
 */
public class Field {

	private String columnName;
	private DataTypeEnum dataType;
	private Integer size;
	private Integer scale;
	private boolean pk;
	/**
	 * A column stays nullable unless setNullable(false) or setPK(true) is called.
	 */
	private boolean nullable = true;
	private boolean autoIncrement;
	/**
	 * The default is kept as text; whether it is written quoted or as an expression is decided by
	 * defaultValueIsExpr below.
	 */
	private String defaultValue;
	// 默认值为表达式(如 CURRENT_TIMESTAMP)，不加引号
	private boolean defaultValueIsExpr;
	private String comment;

	public Field() {
	}

	public Field(String columnName, DataTypeEnum dataType) {
		this.columnName = columnName;
		this.dataType = dataType;
	}

	public String getColumnName() {
		return this.columnName;
	}

	public Field setColumnName(String columnName) {
		this.columnName = columnName;
		return this;
	}

	public DataTypeEnum getDataType() {
		return this.dataType;
	}

	public Field setDataType(DataTypeEnum dataType) {
		this.dataType = dataType;
		return this;
	}

	public Integer getSize() {
		return this.size;
	}

	public Field setSize(Integer size) {
		this.size = size;
		return this;
	}

	public Integer getScale() {
		return this.scale;
	}

	public Field setScale(Integer scale) {
		this.scale = scale;
		return this;
	}

	public boolean isPK() {
		return this.pk;
	}

	/**
	 * A primary key column is also NOT NULL.
	 */
	public Field setPK(boolean pk) {
		this.pk = pk;
		// Only turning pk on touches nullable: setPK(false) leaves the column NOT NULL, and a
		// later setNullable(true) undoes the NOT NULL set here, so the order of these calls
		// matters.
		if (pk) {
			this.nullable = false;
		}
		return this;
	}

	public boolean nullable() {
		return this.nullable;
	}

	public Field setNullable(boolean nullable) {
		this.nullable = nullable;
		return this;
	}

	public boolean getAutoIncrement() {
		return this.autoIncrement;
	}

	public Field setAutoIncrement(boolean autoIncrement) {
		this.autoIncrement = autoIncrement;
		return this;
	}

	public String getDefaultValue() {
		return this.defaultValue;
	}

	public Field setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
		return this;
	}

	public boolean getDefaultValueIsExpr() {
		return this.defaultValueIsExpr;
	}

	public Field setDefaultValueIsExpr(boolean defaultValueIsExpr) {
		this.defaultValueIsExpr = defaultValueIsExpr;
		return this;
	}

	public String getComment() {
		return this.comment;
	}

	public Field setComment(String comment) {
		this.comment = comment;
		return this;
	}
}
