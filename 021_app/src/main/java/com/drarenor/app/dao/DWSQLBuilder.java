/*
 * One method that turns a query object into a SQL statement with its parameters.
 */
package com.drarenor.app.dao;

public interface DWSQLBuilder {
	/**
	 * 构建SQL语句。
	 */
	DWSqlInfo build();
}
