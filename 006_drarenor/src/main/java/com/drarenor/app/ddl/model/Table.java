/*
 * Holds one table for DDL generation as a plain bean: its name, its ordered column list, its
 * comment and its collation.
 */
package com.drarenor.app.ddl.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A table to create: name, columns, comment and collation.
 */
public class Table {

	private String tableName;
	/**
	 * Starts as an empty list, so getFields().add(...) works on a bean made with the no-argument
	 * constructor; the two-argument constructor and setFields keep the caller's list itself, so
	 * later changes to that list show here.
	 */
	private List<Field> fields = new ArrayList<>();
	private String comment;
	private String collate;

	public Table() {
	}

	public Table(String tableName, List<Field> fields) {
		this.tableName = tableName;
		this.fields = fields;
	}

	public String getTableName() {
		return this.tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public List<Field> getFields() {
		return this.fields;
	}

	public void setFields(List<Field> fields) {
		this.fields = fields;
	}

	public String getComment() {
		return this.comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getCollate() {
		return this.collate;
	}

	public void setCollate(String collate) {
		this.collate = collate;
	}
}
