/*
 * Runs SQL read queries through the inherited dialect and innerQuery, and maps each result row
 * onto beans of a class the caller gives, using dbutils handlers. The public select overloads lead
 * into one of two paths. The statement-and-params path parses a raw statement, and the DWQueryInfo
 * path parses a query description. Both paths create a default option when none is passed.
 * selectWithPage runs a count query and then a page query with the same option, and packs both
 * results into a DWPaginationQueryBeanResult. The mapUnderscoreToCamelCase flag is read on each
 * call and picks the bean processor that maps columns to properties.
 */
package com.drarenor.app.dao.generic;

import com.drarenor.app.dao.DWPagableQueryInfo;
import com.drarenor.app.dao.DWPaginationQueryBeanResult;
import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWSqlInfo;
import com.drarenor.app.dao.basic.DWBasicDaoImpl;
import com.drarenor.app.dao.basic.DWDataSetOperationOptionBuilder;
import com.drarenor.app.dao.processor.DWBeanProcessor;
import com.drarenor.app.dao.processor.DWGenerousBeanProcessor;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.IDWSQLOptions;
import com.drarenor.app.data.exceptions.DWDataException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.RowProcessor;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;

public class DWGenericDaoImpl extends DWBasicDaoImpl implements DWGenericDao {

	/**
	 * getRowProcessor reads this on every call, so a change made through the setter affects later
	 * queries that build their processor here; the default true selects DWGenerousBeanProcessor.
	 */
	private boolean mapUnderscoreToCamelCase = true;
	
	public DWGenericDaoImpl(QueryRunner queryRunner){
		super(queryRunner);
	}
	
	@Override
	public <T> List<T> select(Class<T> clazz, String statement, Object... params) {
		RowProcessor rowProcessor = this.getRowProcessor();
		return this.select(clazz, rowProcessor, statement, params);
	}
	
	@Override
	public <T> List<T> select(Class<T> clazz, RowProcessor rowProcessor, String statement, Object... params){
		return this.select(null, clazz, rowProcessor, statement, params);
	}
	
	@Override
	public <T> List<T> select(IDWSQLOptions options, Class<T> clazz,
			String statement, Object... params) {
		
		RowProcessor rowProcessor = this.getRowProcessor();
		return this.select(options, clazz, rowProcessor, statement, params);
	}
	
	@Override
	public <T> List<T> select(IDWSQLOptions options, Class<T> clazz, RowProcessor rowProcessor,
			String statement, Object... params) {
		
		// A null options becomes a fresh default option, so parse and innerQuery get a non-null
		// value on this path.
		if(options == null) {
			options = DWDataSetOperationOptionBuilder.createDefaultOption();
		}
		// This path turns management fields off before parsing, unlike the DWQueryInfo path below,
		// which leaves the option as given.
		options = DWDataSetOperationOptionBuilder.disabledManagementFields(options);
		DWSqlInfo sqlInfo = this.getDialect().parse(options, statement, params);
		BeanListHandler<T> beanListHandler = new BeanListHandler<T>(clazz, rowProcessor);
		return this.innerQuery(sqlInfo, beanListHandler, options);
	}
	
	@Override
	public <T> List<T> select(Class<T> clazz, DWQueryInfo queryInfo) {
		return this.select(clazz, queryInfo, null);
	}
	
	@Override
	public <T> List<T> select(Class<T> clazz, DWQueryInfo queryInfo, DWDataSetOperationOption option) {
		// The handler uses the row processor chosen by the flag; null is passed for sql, so parse
		// has only queryInfo to work from.
		BeanListHandler<T> beanListHandler = new BeanListHandler<T>(clazz,this.getRowProcessor());

		return this.select(queryInfo, null, option, beanListHandler);
	}
	
	/**
	 * Shared DWQueryInfo path: the handler decides the result shape, so T is the handler's output,
	 * for example a List of beans for BeanListHandler.
	 */
	protected <T> T select(DWQueryInfo queryInfo, String sql, DWDataSetOperationOption option, ResultSetHandler<T> resultSetHandler) {
		if(option == null) {
			option = DWDataSetOperationOptionBuilder.createDefaultOption();
		}
		DWSqlInfo sqlInfo = this.getDialect().parse(option, queryInfo, sql);
		return this.innerQuery(sqlInfo, resultSetHandler, option);
	}
	
	@Override
	public <T> T selectOne(Class<T> clazz, DWQueryInfo queryInfo) {
		return this.selectOne(clazz, queryInfo, null);
	}
	
	@Override
	public <T> T selectOne(Class<T> clazz, DWQueryInfo queryInfo, DWDataSetOperationOption option) {
		// Runs the full list query and checks the size afterwards: two or more rows throw
		// DWDataException, zero rows return null, and exactly one row is returned.
		List<T> result = this.select(clazz, queryInfo, option);
		if(result.size() > 1) {
			throw new DWDataException("13015", "There are more than one row in result list!");
		} else if(result.size() == 0) {
			return null;
		} else {
			return result.get(0);
		}
	}
	
	@Override
	public <T> DWPaginationQueryBeanResult<T> selectWithPage(Class<T> clazz, DWPagableQueryInfo pagableQueryInfo){
		return this.selectWithPage(clazz, pagableQueryInfo, null);
	}
	
	@Override
	public <T> DWPaginationQueryBeanResult<T> selectWithPage(Class<T> clazz, DWPagableQueryInfo pagableQueryInfo, DWDataSetOperationOption option){
		// The default option is created once here and shared by the count query and the page
		// query, so both are parsed with the same settings.
		if(option == null) {
			option = DWDataSetOperationOptionBuilder.createDefaultOption();
		}
		
		// The count comes from a separate query run before the page is fetched; parseCount builds
		// it from the same pagable queryInfo that parse later uses for the page.
		int totalCount = this.selectTotalCount(pagableQueryInfo, null, option);

		BeanListHandler<T> beanListHandler = new BeanListHandler<T>(clazz,this.getRowProcessor());
		List<T> data = this.selectWithPage(pagableQueryInfo, null, option, beanListHandler);

		// The constructor takes the page size and total count; setCurrentPage then attaches the
		// requested page number and the rows fetched for it.
		DWPaginationQueryBeanResult<T> result = new DWPaginationQueryBeanResult<T>(pagableQueryInfo.getPageSize(), totalCount);
		result.setCurrentPage(pagableQueryInfo.getPageNumber(), data);

		return result;
	}

	protected int selectTotalCount(DWPagableQueryInfo queryInfo, String sql, DWDataSetOperationOption option) {

		int totalCount = 0;
		
		List<Map<String, Object>> countResult = new ArrayList<Map<String, Object>>();
		// The count result is read as generic maps, so this code does not depend on the name or
		// Java type of the count column.
		DWSqlInfo countSqlInfo = this.getDialect().parseCount(option, queryInfo,sql);
		countResult = this.innerQuery(countSqlInfo, new MapListHandler(), option);
		if(null != countResult && null != countResult.get(0)){
			Map<String, Object> countRow = countResult.get(0);
			// Takes the first cell of the first row whatever its column name and parses its text,
			// so a Long 45 or a BigDecimal 45 both become int 45.
			Map.Entry<String, Object> countCell = countRow.entrySet().iterator().next();
			totalCount = Integer.parseInt(countCell.getValue().toString());
		}

		return totalCount;
	}
	
	/**
	 * Unlike the other paths, this one does not replace a null option; selectWithPage above
	 * supplies one before calling.
	 */
	protected <T> T selectWithPage(DWPagableQueryInfo queryInfo, String sql, DWDataSetOperationOption option, ResultSetHandler<T> resultSetHandler) {
		DWSqlInfo sqlInfo = this.getDialect().parse(option, queryInfo, sql);
		return this.innerQuery(sqlInfo, resultSetHandler,option);
	}

	public void setMapUnderscoreToCamelCase(boolean mapUnderscoreToCamelCase) {
		this.mapUnderscoreToCamelCase = mapUnderscoreToCamelCase;
	}
	
	/**
	 * Builds a new processor on each call from the current flag: true wraps
	 * DWGenerousBeanProcessor and false wraps DWBeanProcessor, both inside dbutils
	 * BasicRowProcessor.
	 */
	private RowProcessor getRowProcessor() {
		if(mapUnderscoreToCamelCase) {
			return new BasicRowProcessor(new DWGenerousBeanProcessor());
		} else {
			return new BasicRowProcessor(new DWBeanProcessor());
		}
	}
	
}
