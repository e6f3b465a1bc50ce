/*
 * Declares the statement-level DAO contract. It gives access to the QueryRunner, the dialect and
 * the DAO properties, and offers select and update calls that take SQL text with positional
 * parameters, each also with an IDWSQLOptions argument for per-call options.
 */
package com.drarenor.app.dao.basic;

import com.drarenor.app.dao.dialect.DWSQLDialect;
import com.drarenor.app.dao.properties.DWDaoProperties;
import com.drarenor.app.data.IDWSQLOptions;

import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.QueryRunner;

/**
 * Statement-level DAO: SQL with parameters, passed through the dialect and the SQL filter chain.
 */
public interface DWBasicDao {

	QueryRunner getQueryRunner();

	QueryRunner getQueryRunner(IDWSQLOptions sqlOptions);

	DWSQLDialect getDialect();

	DWDaoProperties getProperties();

	List<Map<String, Object>> select(String statement, Object... params);

	List<Map<String, Object>> select(IDWSQLOptions options, String statement, Object... params);

	int update(String statement, Object... params);

	int update(IDWSQLOptions options, String statement, Object... params);
}
