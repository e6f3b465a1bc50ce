/*
 * The untyped select returns rows as maps; the typed overloads return objects of clazz, one using
 * a commons-dbutils RowProcessor for the conversion, and params fill the statement.
 */
package com.obnenia.component.mybatis.api;

import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.RowProcessor;

/**
 * DAO over MyBatis mapped statements (statement = mapped statement id).
 */
public interface DapMybatisDao {

	List<Map<String, Object>> select(String statement, Object... params);

	int update(String statement, Object... params);

	<T> List<T> select(Class<T> clazz, String statement, Object... params);

	<T> List<T> select(Class<T> clazz, RowProcessor rowProcessor, String statement, Object... params);
}
