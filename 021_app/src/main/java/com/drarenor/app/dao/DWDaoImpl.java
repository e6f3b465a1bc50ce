/*
 * Runs SQL through a commons-dbutils QueryRunner. When tenants have data sources of their own it
 * uses the calling tenant's runner, and after a SQL dialect (MySQL unless set) has turned raw
 * statements, query infos or data sets into SQL plus parameters. Reads return map lists,
 * DWDataSets, beans or pages, and cascading-query settings can load detail rows into each master
 * row. execute walks a parsed data set row by row. It inserts rows (writing generated keys back
 * and filling parent-key placeholders), updates or deletes them with an optimistic-lock check, and
 * cascades deletes to detail tables before the master row. Counts per table are gathered in one
 * DWSQLExecutionResult.
 */
package com.drarenor.app.dao;

import com.drarenor.app.dao.basic.DWDataSetOperationOptionBuilder;
import com.drarenor.app.dao.datasource.ITenantDataSource;
import com.drarenor.app.dao.dialect.DWMySQLDialect;
import com.drarenor.app.dao.dialect.DWSQLDialect;
import com.drarenor.app.dao.properties.DWDaoProperties;
import com.drarenor.app.data.DWAutoIncrementOption;
import com.drarenor.app.data.DWCascadeDeletingInfo;
import com.drarenor.app.data.DWCascadeQueryInfo;
import com.drarenor.app.data.DWDataOptimisticLockingInfo;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.DWDataTable;
import com.drarenor.app.data.IDWSQLOptions;
import com.drarenor.app.data.exceptions.DWDaoExceptionHandler;
import com.drarenor.app.data.exceptions.DWDataException;
import com.drarenor.app.data.exceptions.DWDataOptimisticLockingException;
import com.drarenor.app.data.exceptions.ExecuteException;
import com.drarenor.app.metadata.DWMetadataContainer;
import com.drarenor.app.metadata.rdbms.DWRdbmsMetadata;
import com.drarenor.app.metadata.rdbms.DWRdbmsRelationshipAttribute;
import com.drarenor.app.sql.DWSQLExceptionHandler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

public class DWDaoImpl implements DWDao {
	
	/**
	 * Null until setDialect or setDialectClassName runs; getDialect then creates a DWMySQLDialect
	 * on first use.
	 */
	private DWSQLDialect dialect;
	
	/**
	 * Used for every tenant unless the tenant data source yields a runner of its own.
	 */
	QueryRunner queryRunner;
	
	private static Log log = LogFactory.getLog(DWDaoImpl.class);
	
	
	/** 租户各自的数据源(未设定时全部租户使用 queryRunner) */
	private ITenantDataSource tenantDataSource;
	
	public DWDaoImpl(QueryRunner queryRunner){
		this.queryRunner = queryRunner;
	}

	public void setTenantDataSource(ITenantDataSource tenantDataSource) {
		this.tenantDataSource = tenantDataSource;
	}

	/**
	 * The QueryRunner of the calling tenant when tenants have data sources of their own, else the
	 * DAO's own one.
	 */
	public QueryRunner getQueryRunner() {
		// The DAO's own runner is also the fallback when the tenant repository returns null.
		if (this.tenantDataSource != null && this.tenantDataSource.isMultipleDatasouce()) {
			QueryRunner tenantQueryRunner = (QueryRunner) this.tenantDataSource.getRunnerFromRepository();
			if (tenantQueryRunner != null) {
				return tenantQueryRunner;
			}
		}
		return this.queryRunner;
	}

	/**
	 * Runs a select after the SQL filters (tenant tags ...); management fields are not written by
	 * selects. Database errors come back as ExecuteException with the friendly message.
	 */
	@Override
	public List<Map<String, Object>> select(IDWSQLOptions options, String statement, Object... params) {
		if (options == null) {
			options = DWDataSetOperationOptionBuilder.createDefaultOption();
		}
		// Only selects switch off management fields; the options-based update keeps them so the
		// dialect can fill management field tags.
		options = DWDataSetOperationOptionBuilder.disabledManagementFields(options);
		// Parsing runs outside the try, so its errors reach the caller unwrapped; the query uses
		// the SQL and parameters from sqlInfo, not the caller's statement and params.
		DWSqlInfo sqlInfo = getDialect().parse(options, statement, params);
		try {
			logSqlExecutingInfo(sqlInfo);
			return getQueryRunner().query(sqlInfo.getSql(), new MapListHandler(), sqlInfo.getParameters());
		} catch (SQLException e) {
			throw new ExecuteException(DWDaoExceptionHandler.handle(DWDaoProperties.getDefaultProperties(), e));
		} catch (Exception e) {
			throw new ExecuteException(e);
		}
	}

	/**
	 * Runs an insert, update, delete or DDL statement after the SQL filters (tenant and
	 * management field tags ...).
	 */
	@Override
	public int update(IDWSQLOptions options, String statement, Object... params) {
		if (options == null) {
			options = DWDataSetOperationOptionBuilder.createDefaultOption();
		}
		DWSqlInfo sqlInfo = getDialect().parse(options, statement, params);
		try {
			logSqlExecutingInfo(sqlInfo);
			return getQueryRunner().update(sqlInfo.getSql(), sqlInfo.getParameters());
		} catch (SQLException e) {
			throw new ExecuteException(DWDaoExceptionHandler.handle(DWDaoProperties.getDefaultProperties(), e));
		} catch (Exception e) {
			throw new ExecuteException(e);
		}
	}
	
	/**
	 * Raw form: no dialect parsing, no filters and no wrapping, so a SQLException propagates as
	 * is.
	 */
	@Override
	public List<Map<String,Object>> select(String statement	, Object ... params) throws Exception {
		logSqlExecutingInfo(statement, params);
		List<Map<String, Object>> result = getQueryRunner().query(statement, new MapListHandler(), params);
		return result;
	}

	/**
	 * The class is loaded through this class's class loader and needs a public no-argument
	 * constructor; a class that is not a DWSQLDialect fails on the cast.
	 */
	public void setDialectClassName(String dialectClass) throws Exception {
		Class<?> dialectClazz = this.getClass().getClassLoader().loadClass(dialectClass);
		this.dialect = (DWSQLDialect) dialectClazz.newInstance();
	}
	
	public void setDialect(DWSQLDialect dialect) throws Exception {
		if ( dialect == null ) {
			throw new IllegalArgumentException("dialect is null!");
		}
		this.dialect = dialect;
	}
	
	@Override
	public DWSQLDialect getDialect() {
		if ( this.dialect == null ){
			this.dialect = new DWMySQLDialect();
		}
		return dialect;
	}

	/**
	 * Raw form, like the raw select: the statement runs exactly as given.
	 */
	@Override
	public int update(String statement, Object ... params) throws Exception {
		logSqlExecutingInfo(statement, params);
		int result = getQueryRunner().update(statement, params);
		return result;
	}
	
	@Override
	public DWDataSet select(DWQueryInfo queryInfo, String sql) throws Exception {
		return this.select(queryInfo, sql, new DWDataSetOperationOption());
	}
	@Override
	public DWDataSet select(DWQueryInfo queryInfo, String sql, DWDataSetOperationOption option) throws Exception {

		
		// The table is built from the result set by DWDataTableHandler, and cascade selects fill
		// detail data into its rows before the data set is returned.
		DWSqlInfo  sqlInfo = getDialect().parse(queryInfo, sql, option);
		logSqlExecutingInfo(sqlInfo);
		DWDataTable dataTable = getQueryRunner().query(sqlInfo.getSql(), new DWDataTableHandler(queryInfo), sqlInfo.getParameters());
		
		cascadeSelect(dataTable, option);
		
		return dataTable.getDataSet();
	}
	
	/**
	 * Only cascade settings whose primary equals this table's name apply, and relationship
	 * metadata is read only if the list is non-empty. Each reference must match the detail table
	 * name of one of the table's relationships, else DWDataException.
	 */
	private void cascadeSelect(DWDataTable dataTable, DWDataSetOperationOption option) throws Exception {
		String primaryTableName = dataTable.getName();
		List<DWCascadeQueryInfo> queryList = option.getCascadingQueryList();
		
		if (queryList.size() == 0) return ;
		
		DWRdbmsMetadata metadata = DWMetadataContainer.get(primaryTableName, DWRdbmsMetadata.class);
		Collection<DWRdbmsRelationshipAttribute> relations = metadata.getAttributes(DWRdbmsRelationshipAttribute.class);
		List<DWCascadeQueryInfo> cascadeList = queryList.stream().filter(item -> primaryTableName.equals(item.getPrimary())).collect(Collectors.toList());
		for ( DWCascadeQueryInfo cascadTarget : cascadeList ) {
			String referenceName = cascadTarget.getReference();
			
			DWRdbmsRelationshipAttribute targetAttribute = relations.stream().filter(attr -> attr.getDetailTableName().equals(referenceName))
																.findFirst()
																.orElse(null);
			if ( targetAttribute == null ) {
				throw new DWDataException(String.format("cascade Query reference(%s) is not found in metadata", referenceName));
			}
			cascadeSelect(dataTable, cascadTarget, targetAttribute, option);
		}
	}


	/**
	 * One query runs per master row. Each join column maps a master field to a detail field, so
	 * with joins {id -> order_id} and a row with id 7 the detail query is "select * from <detail>"
	 * where order_id = 7, plus the user's order fields and condition. The detail data set is
	 * stored in the row under the detail table name.
	 */
	private void cascadeSelect(DWDataTable dataTable, DWCascadeQueryInfo cascadeQueryInfo, DWRdbmsRelationshipAttribute relation, DWDataSetOperationOption option) throws Exception {
		DWQueryInfo userdefinedQueryInfo = cascadeQueryInfo.getQueryInfo();
		dataTable.getRows().stream().forEach( row -> {
			//每筆明細資料各自帶入明細查詢條件
			DWQueryInfo rowQueryInfo = new DWQueryInfo();
			//根據Primary Table 與Reference Table關聯資訊，
			//找出參考的 foreign Key資訊
			Map<String, String> joinColumns = relation.getJoinColumns();
			for ( Map.Entry<String, String> item : joinColumns.entrySet() ) {
				String primaryField = item.getKey();
				String referenceField = item.getValue();
				Object value = row.get(primaryField);
				rowQueryInfo.addEqualInfo(referenceField, value);
			}
			
			//whats user defined query info was added...
			rowQueryInfo.getOrderfields().addAll(userdefinedQueryInfo.getOrderfields());
			// Cloned per row so each row's query gets its own copy and the shared user condition
			// is not changed.
			DWQueryCondition userDefinedCondition = userdefinedQueryInfo.getCondition().clone();
			rowQueryInfo.getCondition().addCondition(userDefinedCondition);
			//select data
			String sql = "select * from " + relation.getDetailTableName();
			try {
				rowQueryInfo.setTableName(relation.getDetailTableName());
				// Recursive with the same option, so cascade settings whose primary is the detail
				// table load the next level too.
				DWDataSet referenceDataset = select(rowQueryInfo, sql, option);
				row.set(relation.getDetailTableName(), referenceDataset);
			} catch (Exception e) {
				// The lambda cannot throw checked exceptions, so any failure leaves wrapped in a
				// RuntimeException.
				throw new RuntimeException(e);
			}
		});
	}


	@Override
	@Deprecated
	public DWDataRow selectOne(DWQueryInfo queryInfo, String sql) throws Exception {
		return this.selectOne(queryInfo, sql, new DWDataSetOperationOption());
	}

	@Override
	public DWDataRow selectOne(DWQueryInfo queryInfo, String sql, DWDataSetOperationOption option) throws Exception {
		DWDataSet dataset = this.select(queryInfo, sql, option);
		DWDataTable primaryTable = dataset.getTables().getPrimaryTable();
		int size = primaryTable.getRows().size();
		if ( size > 1 ){
			throw new DWDataException("13015","There are more than one row in dataset!");
		}
		if ( size == 0 ) {
			return null;
		}
		
		return primaryTable.getRow(0);
	}

	@Override
	@Deprecated
	public DWPaginationQueryResult selectWithPage(DWPagableQueryInfo pagableQueryInfo, String sql) throws Exception {
		return selectWithPage(pagableQueryInfo, sql, new DWDataSetOperationOption());
	}

	@Override
	@Deprecated
	public DWPaginationQueryResult selectWithPage(DWPagableQueryInfo pagableQueryInfo, String sql, DWDataSetOperationOption option) throws Exception {
		DWSQLDialect dialect = getDialect();
		int totalCount = 0;
		DWSqlInfo sqlInfo = dialect.parse(pagableQueryInfo, sql, option);
		DWSqlInfo countSqlInfo = dialect.parseCount(pagableQueryInfo, sql, option);
		
		logSqlExecutingInfo(countSqlInfo);
		List<Map<String, Object>> countResult = getQueryRunner().query(countSqlInfo.getSql(), new MapListHandler(),countSqlInfo.getParameters());
		
		logSqlExecutingInfo(sqlInfo);
		DWDataTable dataTable = getQueryRunner().query(sqlInfo.getSql(), new DWDataTableHandler(pagableQueryInfo), sqlInfo.getParameters());
		if (null != countResult && null != countResult.get(0)) {
			Map<String, Object> countRow = countResult.get(0);
			Map.Entry<String, Object> countCell = countRow.entrySet().iterator().next();
			totalCount = Integer.parseInt(countCell.getValue().toString());
		}
		
		cascadeSelect(dataTable, option);
		
		DWDataSet dataset = dataTable.getDataSet();
		
		// The page size and total count decide the pagination; the current page is set with the
		// loaded data set.
		DWPaginationQueryResult paginationQueryResult = new DWPaginationQueryResult(pagableQueryInfo.getPageSize(), totalCount);
		paginationQueryResult.setCurrentPage(pagableQueryInfo.getPageNumber(), dataset);
		return paginationQueryResult;
	}
	
	@Override
	public DWSQLExecutionResult execute(DWDataSet dataset) throws Exception {
		// A null option becomes a new default option in the two-argument form.
		return execute(dataset, null);
	}
	
	private void logSqlExecutingInfo(String sql, Object ... params) throws Exception {
		log.info("[SQL.statement]" + sql);
		log.info("[SQL.params]" + (params == null ? "[]" :  Arrays.asList(params)));
	}
	
	/**
	 * Each parameter is logged with its simple class name, or "(Unknown)" for null,
	 * comma-separated with none after the last: parameters [5, null] log as "5(Integer),
	 * null(Unknown)".
	 */
	private void logSqlExecutingInfo(DWSqlInfo sqlInfo) throws Exception {
		log.info("[SQL.statement]" + sqlInfo.getSql());
		StringBuilder parameterInfo = new StringBuilder();
		Object[] parameters = sqlInfo.getParameters();
		int seq = 0;
		int count = parameters.length;
		for ( Object p : parameters ){
			parameterInfo.append(p);
			if ( p == null ){
				parameterInfo.append("(Unknown)");
			}else {
				parameterInfo.append("(").append(p.getClass().getSimpleName()).append(")");
			}
			
			if ( ++seq != count ){
				parameterInfo.append(", " );
			}
		}
		log.info("[SQL.params]" + parameterInfo.toString());
	}
	

	/**
	 * Looks up the source table by name in the row's own data set and returns its row only when it
	 * holds exactly one; zero or several rows give null.
	 */
	private DWDataRow findImplicitParentRow(DWDataRowSqlInfo rowSqlInfo, DWDataSetOperationOption option, DWAutoIncrementOption.DWAutoIncrementSource valueSource) {
		String sourceTable = valueSource.getSourceTable();
		DWDataRow sourceRow = null;
		//根據sourceTable去尋找
		
		DWDataSet dataset = rowSqlInfo.getRow().getDWDataSet();
		DWDataTable table = dataset.getTable(sourceTable);
		
		//沒有設定，則預設使用唯一一筆
		if ( table.getRows().size() == 1 ){
			sourceRow = table.getRow(0);
		}
		return sourceRow;
	}

	/**
	 * Applies only to tables with an auto-increment source in the insert option. Each
	 * DWAutoIncrementValueProxy placeholder among the row's parameters is replaced by the value
	 * applyValue computes from the source row and this row. The source row is the explicit parent
	 * row, or else the implicit one found by findImplicitParentRow.
	 */
	private void assignAutoIncrementRefColumnValues(DWDataRowSqlInfo rowSqlInfo, DWDataSetOperationOption option) throws Exception {
		String tableName = rowSqlInfo.getTableName();
		DWAutoIncrementOption.DWAutoIncrementSource valueSource = 
				option.getInsertOption().getAutoIncrementOption().getSource(tableName);
		if (valueSource != null ){
			DWDataRow targetRow = rowSqlInfo.getRow();
			
			DWDataRow sourceRow = targetRow.getParentRow();
			
			
			List<Object> parameters = rowSqlInfo.getParametersAsList();
			for ( int i=0; i<parameters.size(); i++){
				if ( parameters.get(i) instanceof DWAutoIncrementOption.DWAutoIncrementValueProxy ) {

					// The implicit parent is looked up lazily, only once a placeholder is met.
					if ( sourceRow == null ){
						sourceRow = findImplicitParentRow(rowSqlInfo, option, valueSource);
					}
					
					if ( sourceRow == null ){
						// The placeholder is cleared before the 13016 error is raised, so the
						// proxy does not stay in the list.
						parameters.set(i, null);
						throw new DWDataException("13016", String.format("Row(%s) has no parent row or explicit parent more than one!", targetRow)); 
					}
					
					DWAutoIncrementOption.DWAutoIncrementValueProxy valueProxy = (DWAutoIncrementOption.DWAutoIncrementValueProxy) parameters.get(i); 
					Object value = valueProxy.applyValue(sourceRow, targetRow);
					parameters.set(i, value);
				}
			}
		}
	}
	@Override
	public DWSQLExecutionResult execute(DWDataSet dataset, DWDataSetOperationOption option) throws Exception {
		if ( null == dataset ) throw new Exception("dataset cannot be null!!");
		if ( option == null ){
			option = new DWDataSetOperationOption();
		}
		// Rows are handled one at a time in the order the parse yields them, each by its state
		// code C, U or D.
		DWDataSetSqlInfo datasqlInfo = getDialect().parse(dataset, option);
		DWSQLExecutionResult resultInfo = new DWSQLExecutionResult();
		for (DWDataRowSqlInfo rowSqlInfo : datasqlInfo) {
			logSqlExecutingInfo(rowSqlInfo);
			
			String operation = rowSqlInfo.getState();
			String tableName = rowSqlInfo.getTableName();
			
			// An SQL error of the row answers the caller as the coded business error (duplicate key, value
			// too long, ...) in place of the driver's text with the statement and its parameters.
			try {
				switch (operation) {
	    			case "C":
	    				assignAutoIncrementRefColumnValues(rowSqlInfo, option);
	    				int count ;
	    				// Tables with an auto-increment column insert through
	    				// insertReturnGeneratedKeys. One key is written to that column of the row,
	    				// more than one raises 13011, and none leaves the row unchanged with an
	    				// insert count of 0.
	    				if ( rowSqlInfo.getMetadata().getAutoIncrement() != null ) {
	    					List<Object> generatedKeys = insertReturnGeneratedKeys(rowSqlInfo);
    					
	    					//set generated primary key to rows
	    					if ( generatedKeys.size() == 1 ){
	    						rowSqlInfo.getRow().set(rowSqlInfo.getMetadata().getAutoIncrement(), generatedKeys.get(0));
	    					}else if ( generatedKeys.size() > 1 ) {
	    						throw new DWDataException("13011", String.format("This row(%s) generate more than one keys!", rowSqlInfo.getRow()));
	    					}
    					
	    					count = generatedKeys.size();
	    					resultInfo.addGeneratedKeys(tableName, generatedKeys);
	    				}else {
	    					count = insert(rowSqlInfo);
	    				} 
	    				resultInfo.addInsertCount(tableName, count);
	    				break;
	    			case "U":
	    				count = update(rowSqlInfo);
	    				resultInfo.addUpdateCount(tableName, count);
	    				break;
	    			case "D":
	    				//先刪除關聯資料
	    				cascadeDelete(rowSqlInfo, option, resultInfo);
	    				//在執行該刪除指令
	    				count = delete(rowSqlInfo);
	    				resultInfo.addDeleteCount(tableName, count);
	    				break;
	    			default:
	    				throw new DWDataException("13008", String.format("This Operation[%s] is unknown!", operation));
				}
			} catch (SQLException e) {
				// The handler gets the row's data and this DAO in place of the raw SQLException.
				DWSQLExceptionHandler.handle(e, rowSqlInfo.getRow().getData(), this);
			}
			
			// Reached only when the row's statement and any cascade work returned without an
			// exception.
			rowSqlInfo.persist();
		}
		
		return resultInfo;
	}

	/**
	 * Returns the affected-row count from QueryRunner.update; no key is read back.
	 */
	public int insert(DWSqlInfo sqlInfo) throws Exception {
		int result = getQueryRunner().update(sqlInfo.getSql(), sqlInfo.getParameters());
		return result;
	}
	
	/**
	 * QueryRunner.insert hands the generated-key result set to MapListHandler, and the key is read
	 * from each map's "insert_id" entry; a BigInteger 15 becomes 15L. A null result gives an empty
	 * list.
	 */
	public List<Object> insertReturnGeneratedKeys(DWSqlInfo sqlInfo) throws Exception {
        List<Map<String, Object>> insertResult = getQueryRunner().insert(sqlInfo.getSql(), new MapListHandler(), sqlInfo.getParameters());
        
        List<Object> generatedKeys = null;
        if ( insertResult == null ) {
			generatedKeys = Collections.emptyList(); 
		}else {
			// MariaDB Connector/J 3 answers insert_id as BigInteger; the DAO's callers take the key as Long.
			generatedKeys = insertResult.stream().map(i -> (Object) ((Number) i.get("insert_id")).longValue()).collect(Collectors.toList());
		}
        
        return generatedKeys;
	}
	
	/**
	 * With locking info, exactly one affected row is required; 0 (row changed or gone) or more
	 * than 1 raises DWDataOptimisticLockingException. Without it the count is returned as is.
	 */
	public int update(DWSqlInfo sqlInfo) throws Exception {
		int result = getQueryRunner().update(sqlInfo.getSql(), sqlInfo.getParameters());
		
		DWDataOptimisticLockingInfo lockingInfo = sqlInfo.getLockingInfo();
		if (lockingInfo != null) {
			if (result != 1) {
				throw new DWDataOptimisticLockingException(lockingInfo);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns early when there are no cascade deleting settings at all, or none whose primary is
	 * this row's table. Every matching target is handled before the caller deletes the row itself.
	 */
	private void cascadeDelete(DWDataRowSqlInfo sqlInfo, DWDataSetOperationOption option, DWSQLExecutionResult resultInfo) throws Exception {
		List<DWCascadeDeletingInfo> deleteList = option.getCascadingDeletingList();

		if (deleteList.size() == 0)
			return;

		DWDataRow dataRow = sqlInfo.getRow();
		DWDataTable dataTable = dataRow.getDataTable();
		String primaryTableName = dataTable.getName();
		CascadeDeletingInstruction instruction = new CascadeDeletingInstruction(primaryTableName, option, resultInfo);
		if (!instruction.hasReferenceCascadeSetting()) {
			return;
		}

		for (DWCascadeDeletingInfo cascadeTarget : instruction.getCascadeDeletingList()) {
			cascadeDelete(dataRow, cascadeTarget, instruction);
		}
	}
	
    /**
     * If the reference table has cascade settings of its own, its matching rows are fetched, each
     * row cascades to its own references, and then the rows are deleted through execute. Otherwise
     * one delete statement keyed by the source row's join values removes the reference rows.
     * Returns whether the reference had settings of its own.
     */
    private boolean cascadeDelete(DWDataRow sourceRow, DWCascadeDeletingInfo cascadeDeleteInfo,
                                  CascadeDeletingInstruction instruction) throws Exception {
        String primaryTableName = cascadeDeleteInfo.getReference();
        CascadeDeletingInstruction innerInstruction =
                new CascadeDeletingInstruction(primaryTableName, instruction.option, instruction.resultInfo);
        boolean hasReferenceCascadeSetting = innerInstruction.hasReferenceCascadeSetting();
        if (hasReferenceCascadeSetting) {
            DWDataTable refDataTable = queryCascadeDeletingDataRows(sourceRow, cascadeDeleteInfo, instruction);
            for (DWDataRow dataRow : refDataTable.getRows()) {
                // Each row deletes its own references: a direct delete is keyed by that row's values.
                for (DWCascadeDeletingInfo cascadeTarget : innerInstruction.getCascadeDeletingList()) {
                    cascadeDelete(dataRow, cascadeTarget, innerInstruction);
                }
            }

            log.info(String.format(">Cascade delete (%s)...source row (%s)", primaryTableName, sourceRow));
            int count = refDataTable.getRows().size();
            // Goes from the last index down so that each deleteAt index still points at a row not
            // yet visited.
            for (int i = count - 1; i >= 0; i--) {
                refDataTable.getRows().deleteAt(i);
            }
            // execute gets no option, so it runs with a new default option, not the caller's; the
            // nested references were already handled above. innerInstruction shares the caller's
            // resultInfo, so the delete count adds to the caller's totals.
            Object result = this.execute(refDataTable.getDataSet());
            if (result instanceof DWSQLExecutionResult) {
                DWSQLExecutionResult cascadeDeleteResult = (DWSQLExecutionResult) result;
                int deleteCount = cascadeDeleteResult.getDeleteCount();
                innerInstruction.resultInfo.addDeleteCount(refDataTable.getName(), deleteCount);
            }

        } else {
            // Each join column pairs a master field with a reference field. With joins {id ->
            // order_id} and a source id of 7, the statement deletes reference rows where order_id
            // = 7 and the cloned user condition holds.
            DWRdbmsRelationshipAttribute relation = instruction.getMappingAttribute(cascadeDeleteInfo);
            DWQueryCondition rowDeleteCondition = new DWQueryCondition();
            for (Map.Entry<String, String> item : relation.getJoinColumns().entrySet()) {
                rowDeleteCondition.addEqualInfo(item.getValue(), sourceRow.get(item.getKey()));
            }
            DWQueryCondition userDefinedCondition = cascadeDeleteInfo.getCondition().clone();
            rowDeleteCondition.addCondition(userDefinedCondition);

            DWSqlInfo sqlInfo = this.getDialect().parseDeleteSql(primaryTableName, rowDeleteCondition);
            log.info(String.format(">Cascade delete (%s)...source row (%s)", primaryTableName, sourceRow));
            logSqlExecutingInfo(sqlInfo);
            int delectCount = delete(sqlInfo);
            instruction.resultInfo.addDeleteCount(primaryTableName, delectCount);
        }

        return hasReferenceCascadeSetting;
	}
	
	/**
	 * Loads the detail rows that match the source row's join values and the cloned cascade
	 * condition. select is called without an option, so it uses a new default one; the table named
	 * after the detail table is returned.
	 */
	private DWDataTable queryCascadeDeletingDataRows(DWDataRow sourceRow, DWCascadeDeletingInfo cascadeTarget,
                                                     CascadeDeletingInstruction instruction) throws Exception {
        DWRdbmsRelationshipAttribute relation = instruction.getMappingAttribute(cascadeTarget);
        Map<String, String> joinColumns = relation.getJoinColumns();
        StringBuilder sql = new StringBuilder();
        sql.append("select * from ").append(relation.getDetailTableName());
        DWQueryInfo queryInfo = new DWQueryInfo();
        for (Map.Entry<String, String> item : joinColumns.entrySet()) {
        	Object value = sourceRow.get(item.getKey());
        	
        	queryInfo.addEqualInfo(item.getValue(), value);
        }

        queryInfo.getCondition().addCondition(cascadeTarget.getCondition().clone());

        DWDataSet dataset = this.select(queryInfo, sql.toString());
        DWDataTable dataTable = dataset.getTable(relation.getDetailTableName());
        return dataTable;
    }

	/**
	 * The same lock rule as update: with locking info, anything but exactly one deleted row raises
	 * DWDataOptimisticLockingException.
	 */
	public int delete(DWSqlInfo sqlInfo) throws Exception {
		int result = getQueryRunner().update(sqlInfo.getSql(), sqlInfo.getParameters());
		
		DWDataOptimisticLockingInfo lockingInfo = sqlInfo.getLockingInfo();
		if (lockingInfo != null) {
			if (result != 1) {
				throw new DWDataOptimisticLockingException(lockingInfo);
			}
		}
		
		return result;
	}
	
	/**
	 * A per-table view of the option's cascade deleting settings. It keeps only those whose
	 * primary is this table, loads relationship metadata only when at least one exists, and
	 * carries the shared result object down the nesting.
	 */
	private class CascadeDeletingInstruction {
		private String primaryTableName;
		private DWSQLExecutionResult resultInfo;
		private DWDataSetOperationOption option;
		private List<DWCascadeDeletingInfo> deleteList;
		private Collection<DWRdbmsRelationshipAttribute> relations = null;

		private CascadeDeletingInstruction(String primaryTableName, DWDataSetOperationOption option, DWSQLExecutionResult resultInfo) {
			this.primaryTableName = primaryTableName;
			this.option = option;
			this.resultInfo = resultInfo;
			parse();
		}

		private void parse(){
			List<DWCascadeDeletingInfo> allSetting = option.getCascadingDeletingList();
			this.deleteList = allSetting.stream().filter(item -> primaryTableName.equals(item.getPrimary()))
					.collect(Collectors.toList());
			if (this.deleteList.size() > 0) {
				DWRdbmsMetadata metadata = DWMetadataContainer.get(primaryTableName, DWRdbmsMetadata.class);
				relations = metadata.getAttributes(DWRdbmsRelationshipAttribute.class);
			}
		}
		private boolean hasReferenceCascadeSetting() {
			return this.deleteList.size() > 0;
		}
		
		private List<DWCascadeDeletingInfo> getCascadeDeletingList() {
			return this.deleteList;
		}
		
		/**
		 * Raises 13017 when relations were never loaded because the table has no settings, and
		 * 13018 when no relationship's detail table equals the reference; the first match wins.
		 */
		private DWRdbmsRelationshipAttribute getMappingAttribute(DWCascadeDeletingInfo cascadTarget){
    		if ( relations == null ){
    			throw new DWDataException("13017",String.format("This table(%s) has no any cascade deleting setting!", primaryTableName));
    		}
    		

    		String referenceName = cascadTarget.getReference();
    		DWRdbmsRelationshipAttribute targetAttribute = relations.stream().filter(attr -> attr.getDetailTableName().equals(referenceName))
    				.findFirst()
    				.orElse(null);
    		if ( targetAttribute == null ) {
    			throw new DWDataException("13018",String.format("cascade Query reference(%s) is not found in metadata", referenceName));
    		}

    		return targetAttribute;
		}
	}


	/**
	 * This and the overloads below pass a null statement to the dialect's parse and build the
	 * query from the query info alone.
	 */
	@Override
	public DWDataSet select(DWQueryInfo queryInfo) throws Exception {
		return select(queryInfo, null, new DWDataSetOperationOption());
	}


	@Override
	public DWDataSet select(DWQueryInfo queryInfo, DWDataSetOperationOption option) throws Exception {
		return select(queryInfo, null, option);
	}


	/**
	 * The cast picks the deprecated overload, which runs with a new default option.
	 */
	@Override
	public DWDataRow selectOne(DWQueryInfo queryInfo) throws Exception {
		return selectOne(queryInfo, (String) null);
	}


	@Override
	public DWDataRow selectOne(DWQueryInfo queryInfo, DWDataSetOperationOption option) throws Exception {
		return selectOne(queryInfo, null, option);
	}


	/**
	 * Each row becomes a new bean through BeanWrapperImpl, which needs a no-argument constructor.
	 * Only columns whose names are writable properties are copied, with Spring's type conversion;
	 * other columns are ignored.
	 */
	@Override
	public <T> List<T> select(Class<T> beanType, DWQueryInfo queryInfo, DWDataSetOperationOption option) throws Exception {
		DWDataTable table = select(queryInfo, null, option).getTables().getPrimaryTable();
		List<T> beans = new ArrayList<>();
		for (DWDataRow row : table.getRows()) {
			BeanWrapper bean = new BeanWrapperImpl(beanType);
			for (Map.Entry<String, Object> column : row.getData().entrySet()) {
				if (bean.isWritableProperty(column.getKey())) {
					bean.setPropertyValue(column.getKey(), column.getValue());
				}
			}
			beans.add(beanType.cast(bean.getWrappedInstance()));
		}
		return beans;
	}


	@Override
	public <T> T selectOne(Class<T> beanType, DWQueryInfo queryInfo, DWDataSetOperationOption option) throws Exception {
		List<T> beans = select(beanType, queryInfo, option);
		return beans.isEmpty() ? null : beans.get(0);
	}


	@Override
	public DWPaginationQueryResult selectWithPage(DWPagableQueryInfo pagableQueryInfo) throws Exception {
		// The typed local picks the String overload, as a bare null would be ambiguous.
		String sql = null;
		return selectWithPage(pagableQueryInfo, sql);
	}


	@Override
	public DWPaginationQueryResult selectWithPage(DWPagableQueryInfo pagableQueryInfo, DWDataSetOperationOption option) throws Exception {
		return selectWithPage(pagableQueryInfo, null, option);
	}
}
