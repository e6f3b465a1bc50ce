package com.drarenor.app.dao;

/**
 * One ON item of a join, given in one call: a column of the joined table compared with a column of
 * the query's own table, e.g. (id, Equals, parent) for "p.id = t.parent".
 */
public class DWOnColumn extends DWQueryJoinOn {

	private static final long serialVersionUID = 1L;

	/**
	 * Argument order: the joined table's column first, the query's own column last, as in "p.id =
	 * t.parent".
	 */
	public DWOnColumn(String joinColumn, DWQueryValueOperator operator, String column) {
		this.setJoinField(joinColumn);
		this.setOperator(operator);
		this.setFromField(column);
	}
}
