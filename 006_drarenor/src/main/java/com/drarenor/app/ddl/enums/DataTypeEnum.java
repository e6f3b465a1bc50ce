/*
 * Lists the column types a DDL Field can use, each with its SQL keyword, a kind (INTEGER, REAL,
 * STRING or TIME) and a default width and scale that apply when the Field leaves its own size or
 * scale null.
 */
package com.drarenor.app.ddl.enums;

/**
 * Column data types of the DDL: SQL name, kind (INTEGER, REAL with scale, STRING, TIME without
 * width) and default width/scale.
 */
public enum DataTypeEnum {
	BIT("BIT", "INTEGER", 1, null),
	TINYINT("TINYINT", "INTEGER", 4, null),
	SMALLINT("SMALLINT", "INTEGER", 6, null),
	INT("INT", "INTEGER", 11, null),
	BIGINT("BIGINT", "INTEGER", 20, null),
	/**
	 * REAL types carry both a width and a scale; DECIMAL, for example, defaults to 10 digits with
	 * 2 after the point, while INTEGER and STRING types carry only a width.
	 */
	DECIMAL("DECIMAL", "REAL", 10, 2),
	FLOAT("FLOAT", "REAL", 10, 2),
	DOUBLE("DOUBLE", "REAL", 16, 4),
	CHAR("CHAR", "STRING", 1, null),
	VARCHAR("VARCHAR", "STRING", 255, null),
	TEXT("TEXT", "STRING", 65535, null),
	/**
	 * TIME types have neither width nor scale, so both getters return null for them, and unboxing
	 * either into an int throws NullPointerException.
	 */
	DATE("DATE", "TIME", null, null),
	TIME("TIME", "TIME", null, null),
	DATETIME("DATETIME", "TIME", null, null),
	TIMESTAMP("TIMESTAMP", "TIME", null, null);

	private final String name;
	private final String type;
	private final Integer defaultSize;
	private final Integer defaultScale;

	DataTypeEnum(String name, String type, Integer defaultSize, Integer defaultScale) {
		this.name = name;
		this.type = type;
		this.defaultSize = defaultSize;
		this.defaultScale = defaultScale;
	}

	public String getName() {
		return this.name;
	}

	public String getType() {
		return this.type;
	}

	public Integer getDefaultSize() {
		return this.defaultSize;
	}

	public Integer getDefaultScale() {
		return this.defaultScale;
	}
}
