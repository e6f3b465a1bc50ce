package com.drarenor.app.dao;

/**
 * How a query joins another table; the value is the SQL keyword.
 */
public enum DWQueryJoinRelation {
	InnerJoin("INNER JOIN"),
	LeftJoin("LEFT JOIN"),
	/**
	 * getValue is the exact keyword text, e.g. LeftJoin gives "LEFT JOIN".
	 */
	RightJoin("RIGHT JOIN");

	private final String value;

	DWQueryJoinRelation(final String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}
}
