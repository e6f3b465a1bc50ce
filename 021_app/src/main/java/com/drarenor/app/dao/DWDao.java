package com.drarenor.app.dao;

import com.drarenor.app.dao.dialect.DWSQLDialect;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.IDWSQLOptions;

import java.util.List;
import java.util.Map;

public interface DWDao {
	/**
	 * Raw SQL access, with args given separately from the SQL text; each row comes back as a
	 * column-name map.
	 */
	public List<Map<String, Object>> select(String sql, Object... args) throws Exception;
	public int update(String sql, Object... args) throws Exception;

	/**
	 * Raw SQL access through the SQL filter chain: the options switch tenant isolation and
	 * management fields per call; errors come back unchecked.
	 */
	public List<Map<String, Object>> select(IDWSQLOptions options, String sql, Object... args);
	public int update(IDWSQLOptions options, String sql, Object... args);
	public DWSQLDialect getDialect();

	/**
	 * The emptyDataSetJson argument is passed alongside the query; the overloads without it take
	 * only the query info.
	 */
	public DWDataSet select(DWQueryInfo queryCondition, String emptyDataSetJson) throws Exception;
	public DWDataSet select(DWQueryInfo queryCondition, String emptyDataSetJson, DWDataSetOperationOption option) throws Exception;
	public DWDataRow selectOne(DWQueryInfo queryCondition, String emptyDataSetJson) throws Exception;
	public DWDataRow selectOne(DWQueryInfo queryCondition, String emptyDataSetJson, DWDataSetOperationOption option) throws Exception;
	/**
	 * Paged queries take a DWPagableQueryInfo and return a DWPaginationQueryResult rather than a
	 * plain DWDataSet.
	 */
	public DWPaginationQueryResult selectWithPage(DWPagableQueryInfo queryCondition, String emptyDataSetJson) throws Exception;
	public DWPaginationQueryResult selectWithPage(DWPagableQueryInfo queryCondition, String emptyDataSetJson, DWDataSetOperationOption option) throws Exception;
	/**
	 * Applies the data set as SQL statements and reports the outcome as a DWSQLExecutionResult.
	 */
	public DWSQLExecutionResult execute(DWDataSet dataSet) throws Exception;
	public DWSQLExecutionResult execute(DWDataSet dataSet, DWDataSetOperationOption option) throws Exception;
	
	public DWDataSet select(DWQueryInfo queryCondition) throws Exception;
	public DWDataSet select(DWQueryInfo queryCondition, DWDataSetOperationOption option) throws Exception;
	public DWDataRow selectOne(DWQueryInfo queryCondition) throws Exception;
	public DWDataRow selectOne(DWQueryInfo queryCondition, DWDataSetOperationOption option) throws Exception;
	/**
	 * The rows as beans of the type: each column fills the property of the same name.
	 */
	public <T> List<T> select(Class<T> beanType, DWQueryInfo queryCondition, DWDataSetOperationOption option) throws Exception;
	/**
	 * The first row as a bean of the type, or null when there is none.
	 */
	public <T> T selectOne(Class<T> beanType, DWQueryInfo queryCondition, DWDataSetOperationOption option) throws Exception;
	public DWPaginationQueryResult selectWithPage(DWPagableQueryInfo queryCondition) throws Exception;
	public DWPaginationQueryResult selectWithPage(DWPagableQueryInfo queryCondition, DWDataSetOperationOption option) throws Exception;
}
