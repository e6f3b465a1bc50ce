package com.drarenor.app.dao;

import java.io.Serializable;

/**
 * The table a query joins and the alias its columns are named by ("p.name").
 */
public class DWQueryJoinTable implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both are final, so a join table cannot be renamed or re-aliased once built; make a new one
	 * instead.
	 */
	private final String tableName;
	private final String alias;

	public DWQueryJoinTable(String tableName, String alias) {
		this.tableName = tableName;
		this.alias = alias;
	}

	public String getTableName() {
		return this.tableName;
	}

	public String getAlias() {
		return this.alias;
	}
}
