/*
 * Turns query definitions, condition trees and changed data rows into SQL text with positional
 * parameter lists, and leaves paging SQL to subclasses. A query goes through generateSelectSql and
 * generateFromSql for SELECT and FROM. addSystemCondition may then wrap its condition with a
 * tenant equality, and the SQL filter chain runs on it. After that, parseWhere, parseCondition and
 * parse(DWQueryField) render the WHERE clause, followed by GROUP BY, ORDER BY and
 * attachPageSQLInfo. A data set goes row by row through the filter chain and the tenant fill, into
 * the insert, update or delete builder chosen by row state, and a weight comparator then orders
 * the statements. The tenant switch and column name are static, read from system properties once,
 * and the query info's condition is replaced in place before the WHERE clause is built.
 */
package com.drarenor.app.dao.dialect;

import com.drarenor.app.dao.DWDataRowSqlInfo;
import com.drarenor.app.dao.DWDataSetSqlInfo;
import com.drarenor.app.dao.DWOnColumn;
import com.drarenor.app.dao.DWPagableQueryInfo;
import com.drarenor.app.dao.DWQueryCondition;
import com.drarenor.app.dao.DWQueryElement;
import com.drarenor.app.dao.DWQueryExists;
import com.drarenor.app.dao.DWQueryField;
import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWQueryNotExists;
import com.drarenor.app.dao.DWQueryOrderby;
import com.drarenor.app.dao.DWSqlInfo;
import com.drarenor.app.dao.filter.IDWSQLFilter;
import com.drarenor.app.data.DWAutoIncrementOption;
import com.drarenor.app.data.DWDataOptimisticLockingInfo;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataRowCollection;
import com.drarenor.app.data.DWDataRowState;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.DWDataTable;
import com.drarenor.app.data.IDWSQLOptions;
import com.drarenor.app.data.exceptions.DWDataException;
import com.drarenor.app.metadata.DWMetadataContainer;
import com.drarenor.app.metadata.rdbms.DWRdbmsField;
import com.drarenor.app.metadata.rdbms.DWRdbmsMetadata;
import com.drarenor.app.metadata.rdbms.DWRdbmsRelationshipAttribute;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.gateway.config.DWSQLFilterChainSpringConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 將本地端資料轉換為關聯式資料庫的SQL語句
 * */
public abstract class DWCommonSQLDialect implements DWSQLDialect {
	/**log*/
	private static Log log = LogFactory.getLog(DWCommonSQLDialect.class);

	/**是否啟用多租戶分資料庫**/
	private static boolean tenantEnabled = new Boolean(System.getProperty("server.tenant"));

	/**必要欄位_多租戶識別ID*/
	private static String tenantColumnName = System.getProperty("server.tenant.columnname");

	/**核心變數_現行租戶資訊的KEY**/
	private static String IAM_TENANTSID = "tenantSid";

	/**
	 * 常用資料庫方童異受分頁的處理SQL方式不同故需子類別實作
	 *
	 * @param sqlBuilder 待修改SQL語句
	 * @param parameters 待修改SQL語句參數ArrayList
	 * @param pageSize 一頁筆數
	 * @param pageNumber 目前頁次
	 * */
	protected abstract void attachPageSQLInfo(StringBuilder sqlBuilder, List<Object> parameters, int pageSize, int pageNumber);

	/**
	 * The SQL filter chain (bean "dw-sqlFilterChain": management fields, tenant isolation ...) that
	 * every statement, query info and data row passes before its SQL is built or run.
	 */
	protected IDWSQLFilter getSQLFilter() {
		return DWSQLFilterChainSpringConfig.getFilterChain();
	}

	/**
	 * A custom field condition (name "cust_field$.key") on one value; other names stay as they are.
	 */
	protected String custFieldSqlForEqual(String key) {
		// The caller appends " = ?" or " is null" right after the returned text, so an override
		// must return an expression those suffixes complete.
		return key;
	}

	/**
	 * A custom field condition (name "cust_field$.key") on several values, one "?" per value.
	 */
	protected String custFieldSqlForIn(String key, Object value) {
		// The value is cast to Object[] and gets one placeholder per element, e.g. three values
		// give "key IN (?, ?, ?)"; the caller adds the values as parameters in the same order.
		return key + " IN (" + String.join(", ", Collections.nCopies(((Object[]) value).length, "?")) + ")";
	}

	private static boolean isCustField(String name) {
		// The prefix test is case-sensitive, and a null name counts as an ordinary field.
		return name != null && name.startsWith("cust_field$.");
	}

	@Override
	public DWSqlInfo parse(String sql, Object... parameters) {
		// The cast selects the options overload; the filter chain then receives null options.
		return this.parse((IDWSQLOptions) null, sql, parameters);
	}

	/**
	 * A statement with its parameters, after the SQL filters (tenant and management field tags,
	 * ...).
	 */
	@Override
	public DWSqlInfo parse(IDWSQLOptions options, String sql, Object... parameters) {
		// The varargs are copied into an ArrayList because Arrays.asList is fixed-size and the
		// filters may add parameters; a null array gives an empty list.
		List<Object> parameterList = parameters == null ? new ArrayList<Object>() : new ArrayList<Object>(Arrays.asList(parameters));
		DWSqlInfo sqlInfo = new DWSqlInfo(sql, parameterList);
		// The filter chain changes sqlInfo in place, so the same object is returned.
		this.getSQLFilter().doFilter(sqlInfo, options);
		return sqlInfo;
	}

	@Override
	public DWSqlInfo parse(DWPagableQueryInfo pagableQueryInfo) {
		// The object keeps its pageable type after the cast, so parse(DWQueryInfo, String) still
		// attaches the page clause.
		return this.parse((DWQueryInfo) pagableQueryInfo);
	}

	@Override
	@Deprecated
	public DWSqlInfo parse(DWPagableQueryInfo pagableQueryInfo, String sql) {
		// The two-argument form builds its own tenant option from the static switch instead of
		// taking one.
		return this.parse((DWQueryInfo) pagableQueryInfo, sql);
	}

	@Override
	public DWSqlInfo parse(DWPagableQueryInfo pagableQueryInfo, String sql, DWDataSetOperationOption option) {
		return this.parse((DWQueryInfo) pagableQueryInfo, sql, option);
	}

	@Override
	public DWSqlInfo parse(DWDataSetOperationOption option, DWPagableQueryInfo pagableQueryInfo, String sql) {
		return this.parse((DWQueryInfo) pagableQueryInfo, sql, option);
	}

	@Override
	public DWSqlInfo parse(DWDataSetOperationOption option, DWQueryInfo queryInfo, String sql) {
		// These overloads only reorder arguments and reach the three-argument query parse.
		return this.parse(queryInfo, sql, option);
	}

	@Override
	public DWSqlInfo parseCount(DWDataSetOperationOption option, DWPagableQueryInfo pagableQueryInfo, String sql) {
		return this.parseCount(pagableQueryInfo, sql, option);
	}

	@Override
	public DWSqlInfo parse(DWQueryCondition condition, DWDataSetOperationOption option) {
		// The option plays no part: the condition is rendered with no table qualifier and no
		// tenant condition.
		return this.parse(condition);
	}

	@Override
	public DWSqlInfo parse(DWDataSetOperationOption option, DWQueryCondition condition) {
		return this.parse(condition);
	}

	@Override
	public DWSqlInfo parseDeleteSql(DWDataSetOperationOption option, String tableName, DWQueryCondition condition) {
		// As above, the option is ignored and the delete uses the plain condition render.
		return this.parseDeleteSql(tableName, condition);
	}

	@Override
	public DWSqlInfo parse(DWQueryField field, DWDataSetOperationOption option) {
		return this.parse(field);
	}

	@Override
	public DWSqlInfo parse(DWDataSetOperationOption option, DWQueryField field) {
		return this.parse(field);
	}

	@Override
	public DWSqlInfo parse(DWQueryExists exists, DWDataSetOperationOption option) {
		DWQueryInfo subQueryInfo = exists.getSubQueryInfo();
		// The sub-query gets its own system condition and filter pass; a null option is replaced
		// because addSystemCondition reads it when tenancy is on.
		DWSqlInfo subSqlInfo = this.parse(subQueryInfo, null, option == null ? new DWDataSetOperationOption() : option);
		String operator = exists instanceof DWQueryNotExists ? "NOT EXISTS (" : "EXISTS (";
		// The wrapper adds no parameters, so the sub-query's parameter order is the order of the
		// whole EXISTS clause.
		return new DWSqlInfo(operator + subSqlInfo.getSql() + ")", subSqlInfo.getParametersAsList());
	}

	@Override
	public DWSqlInfo parse(DWQueryExists exists) {
		// With a null option the sub-query is parsed with a fresh default option.
		return this.parse(exists, null);
	}

	@Override
	public DWSqlInfo parse(DWDataSetOperationOption option, DWQueryExists exists) {
		return this.parse(exists, option);
	}

	@Override
	public DWDataSetSqlInfo parse(DWDataSetOperationOption option, DWDataSet dataSet) {
		return this.parse(dataSet, option);
	}

	@Override
	public DWDataRowSqlInfo parse(DWDataSetOperationOption option, DWDataRow dataRow) {
		return this.parse(dataRow, option);
	}

	/**
	 * The WHERE part of a query: its condition and its fixed condition (where the SQL filters put
	 * e.g. the tenant condition), joined by AND; null when both are empty.
	 */
	private DWSqlInfo parseWhere(DWQueryInfo queryInfo) {
		// parseCondition passes this table name to each field, and NOT IN needs it to look up
		// primary keys.
		queryInfo.getCondition().setTableName(queryInfo.getTableName());
		// Only with a join are bare names prefixed, e.g. "amount" becomes "orders.amount", so they
		// cannot clash with columns of the joined table.
		String qualifier = queryInfo.hasJoin() ? queryInfo.getTableName() : null;
		// A null or empty condition renders as null, and the caller then adds no WHERE.
		DWSqlInfo sqlInfo = this.parseCondition(queryInfo.getCondition(), qualifier);
		DWQueryCondition fixedCondition = queryInfo.getFixedCondition();
		fixedCondition.setTableName(queryInfo.getTableName());
		DWSqlInfo fixedSqlInfo = this.parseCondition(fixedCondition, qualifier);
		if (fixedSqlInfo == null) {
			return sqlInfo;
		}
		if (sqlInfo == null) {
			return fixedSqlInfo;
		}
		List<Object> parameters = new ArrayList<Object>(sqlInfo.getParametersAsList());
		parameters.addAll(fixedSqlInfo.getParametersAsList());
		// For "(a = ?)" and "(tenant = ?)" the result is "((a = ?) AND (tenant = ?))" with
		// parameters [a, tenant], matching placeholder order.
		return new DWSqlInfo("(" + sqlInfo.getSql() + " AND " + fixedSqlInfo.getSql() + ")", parameters);
	}

	/**
	 * 將頁次查詢定義對象轉為查詢總筆數的SQL語法
	 *
	 * @param pagableQueryInfo 使用者所定義的查詢對象，作為將其轉換為查詢id總筆數的SQL語句
	 * {@link #parse(DWQueryInfo)}
	 *
	 * @return 轉換後含SQL語句與參數的對象({@link DWSqlInfo})
	 * */
	@Override
	public DWSqlInfo parseCount(DWPagableQueryInfo pagableQueryInfo) {
		// A fresh option object is passed; the count parse forwards it to addSystemCondition and
		// the filter chain.
		return this.parseCount(pagableQueryInfo, null, new DWDataSetOperationOption());
	}

	/**
	 * 將頁次查詢定義對象轉為查詢總筆數的SQL語法
	 *
	 * @param pagableQueryInfo 使用者所定義的查詢對象，作為將其轉換為查詢id總筆數的SQL語句
	 * {@link #parse(DWQueryInfo)}
	 *
	 * @param dwOption 是否進行多租戶控制的選項
	 *
	 * @return 轉換後含SQL語句與參數的對象({@link DWSqlInfo})
	 * */
	@Override
	public DWSqlInfo parseCount(DWPagableQueryInfo pagableQueryInfo, DWDataSetOperationOption dwOption) {
		return this.parseCount(pagableQueryInfo, null, dwOption);
	}

	/**
	 * 將頁次查詢定義對象轉為帶所有資料筆數的SQL語法
	 *
	 * 未給SQL時, FROM 為 QUERYINFO.TABLENAME 及其 JOIN 的表
	 *
	 * @param pagableQueryInfo 使用者所定義的查詢對象，作為將其轉換為查詢id總筆數的SQL語句
	 * {@link #parse(DWQueryInfo)}
	 *
	 * @param sql 根據需統計韻頁次查詢不同而變化的查詢SQL語句，如只有PK資訊或全部欄位資
	 * @return 轉換後含SQL語句與參數的對象({@link DWSqlInfo})
	 * */
	@Override
	public DWSqlInfo parseCount(DWPagableQueryInfo pagableQueryInfo, String sql) {
		return this.parseCount(pagableQueryInfo, sql, new DWDataSetOperationOption());
	}

	@Override
	public DWSqlInfo parseCount(DWPagableQueryInfo pagableQueryInfo, String sql, DWDataSetOperationOption dwOption) {
		final StringBuilder sqlBuilder = new StringBuilder();
		List<Object> parameters = new ArrayList<Object>();
		String subSql;
		if(StringUtils.isBlank(sql)) {
			// Without caller SQL, the FROM part comes from the query's table and its join.
			subSql = "FROM " + this.generateFromSql(pagableQueryInfo);
		} else {
			// The upper-cased copy finds " FROM " in any letter case, and the +1 skips its leading
			// space, so "SELECT id FROM t WHERE x = ?" keeps "FROM t WHERE x = ?".
			subSql = sql.substring(sql.toUpperCase().indexOf(" FROM ")+1);
		}

		//	新增系統定義查詢條件
		DWQueryCondition addtionalCondition = this.addSystemCondition(pagableQueryInfo, dwOption);
		// The tenant-wrapped condition must replace the original before the filter chain runs and
		// before parseWhere reads it.
		pagableQueryInfo.setCondition(addtionalCondition);
		this.getSQLFilter().doFilter(pagableQueryInfo, dwOption);

		//	SQL轉換
		if(!pagableQueryInfo.getGroupFields().isEmpty()) {
			//	one row per group
			sqlBuilder.append("SELECT COUNT(DISTINCT ").append(String.join(", ", pagableQueryInfo.getGroupFields())).append(") ")
			.append(subSql);
		} else if(pagableQueryInfo.isDistinct()) {
			// A distinct count needs the explicit select fields, because the COUNT(DISTINCT ...)
			// list is built from them.
			if(null == pagableQueryInfo.getSelectFields() || pagableQueryInfo.getSelectFields().size() <= 0) {
				throw new DWDataException("13007", "selectFields cannot be null");
			}
			sqlBuilder.append("SELECT COUNT( DISTINCT  ");
			for(String field : pagableQueryInfo.getSelectFields()) {
				sqlBuilder.append(field+",");
			}
			// The trailing comma is removed after ") " is appended but before subSql, so a comma
			// inside the FROM text cannot be the last one; fields a and b give "SELECT COUNT(
			// DISTINCT  a,b) FROM ...".
			sqlBuilder.append(") ")
			.deleteCharAt(sqlBuilder.lastIndexOf(","))
			.append(subSql);
		}else {
			// Without grouping or distinct, every row that matches the condition is counted.
			sqlBuilder.append("SELECT COUNT(1) ")
			.append(subSql);
		}

		//	將TABLENAME設定給CONDITION來計算欄位時的表名
		DWSqlInfo sqlInfo = this.parseWhere(pagableQueryInfo);
		if(sqlInfo != null) {
			// If the caller's FROM part already holds " WHERE ", the conditions are joined with
			// AND instead of opening a second WHERE.
			sqlBuilder.append(subSql.toUpperCase().contains(" WHERE ") ? " AND " : " WHERE ").append(sqlInfo.getSql());
			// No ORDER BY or page clause is added, so the count covers every page, and its
			// parameters are only those of the condition.
			parameters = sqlInfo.getParametersAsList();
		}
		
		//	回傳DWSQLINFO對象
		DWSqlInfo resultInfo = new DWSqlInfo(sqlBuilder.toString(), parameters);
		// The result carries the count SQL and the condition parameters only.
		return resultInfo;
	}

	/**
	 * 為查詢資訊產生對應SQL語法
	 *
	 * @param queryInfo 使用者所定義的查詢對象，作為將其轉換為查詢PK的SQL語句或載運SQL條件語句的定義對象
	 *
	 * @return {@link String} - 轉換後SQL字串語句
	 * */
	public String generateSelectSql(DWQueryInfo queryInfo) {
		final StringBuilder sb = new StringBuilder();
		// A null query info is rejected before any SQL is written.
		if(null == queryInfo) {
			throw new DWDataException("queryInfo cannot be null");
		}

		//	Select
		sb.append("SELECT ");

		//	Distinct
		if(queryInfo.isDistinct()) {
			// The extra spaces around DISTINCT do not change the SQL.
			sb.append(" DISTINCT ");
		}

		//	SQLFields
		if(null != queryInfo.getSelectFields() && queryInfo.getSelectFields().size() > 0) {
			// Select-all lists every column from the table's metadata plus each select field with
			// its alias.
			if(queryInfo.isSelectAll()) {
				final Map<String, String> queryFieldsMap = new HashMap<>();
				DWRdbmsMetadata metadata = DWMetadataContainer.get(queryInfo.getTableName(), DWRdbmsMetadata.class);
				for(DWRdbmsField metadataField : metadata.getFields()) {
					// Columns are keyed by name, so an aliased select field of the same name can
					// overwrite the plain entry.
					queryFieldsMap.put(metadataField.getName(), metadataField.getName());
				}

				//	判斷是否有別名
				String[] aliasArr = new String[2];
				for(String queryField : queryInfo.getSelectFields()) {
					// Each select field must be "column alias", e.g. "SALARY BASIC" gives [SALARY,
					// BASIC]; a field with no space leaves the array one element long, and index 1
					// then throws.
					aliasArr = queryField.split(" ");
					queryFieldsMap.put(aliasArr[0], aliasArr[0] + " AS " + aliasArr[1]); //	QUERYINFO欄位 表頭別名   別名範例[SALARY BASIC], [DEPARTMENT.NAME DEV_DEPT_NAME]
				}

				// HashMap iteration decides the column order, so it follows neither the metadata
				// nor the select list.
				for (Object key : queryFieldsMap.keySet()) {
					sb.append(queryFieldsMap.get(key) + ", ");
				}
			} else {
				for(String field : queryInfo.getSelectFields()) {
					// Bare field names are prefixed with the query's table when it has a join;
					// dotted names and expressions are left as they are.
					sb.append(this.qualify(queryInfo, field)+", ");
				}
			}
			// Removes the last comma, so "SELECT a, b, " becomes "SELECT a, b " with a harmless
			// trailing space.
			sb.deleteCharAt(sb.lastIndexOf(","));
		} else {
			// With no select fields the query selects every column.
			sb.append(" * ");
		}

		//	Table
		sb.append(" FROM ").append(this.generateFromSql(queryInfo)).append(" ");
		// The text ends in "FROM <tables> " and holds no WHERE, so parse adds " WHERE " when there
		// are conditions.
		return sb.toString();
	}

	/**
	 * The query's table, followed by the table it joins when it has one:
	 * "t LEFT JOIN t2 p ON p.id = t.parent".
	 */
	protected String generateFromSql(DWQueryInfo queryInfo) {
		// Without a join the FROM part is just the table name.
		if (!queryInfo.hasJoin()) {
			return queryInfo.getTableName();
		}
		String alias = queryInfo.getJoinTable().getAlias();
		StringBuilder sb = new StringBuilder(queryInfo.getTableName());
		// The relation's value supplies the join keyword, which sits between the two table names.
		sb.append(" ").append(queryInfo.getJoinRelation().getValue()).append(" ")
				.append(queryInfo.getJoinTable().getTableName()).append(" ").append(alias).append(" ON ");
		DWOnColumn[] onColumns = queryInfo.getJoinOnColumns();
		for (int i = 0; i < onColumns.length; i++) {
			if (i > 0) {
				sb.append(" AND ");
			}
			// The joined table's side of each ON term always uses its alias, and the query's side
			// uses the full table name.
			sb.append(alias).append(".").append(onColumns[i].getJoinField())
					.append(" ").append(onColumns[i].getOperator().getValue()).append(" ")
					.append(queryInfo.getTableName()).append(".").append(onColumns[i].getFromField());
		}
		return sb.toString();
	}

	/**
	 * In a query with a join, a bare column name is the query's own table's column.
	 */
	private String qualify(DWQueryInfo queryInfo, String name) {
		// Without a join no name is changed.
		return queryInfo.hasJoin() ? this.qualify(queryInfo.getTableName(), name) : name;
	}

	private String qualify(String qualifier, String name) {
		// Only names matching BARE_COLUMN get a prefix, so "amount" becomes "t.amount", while
		// "p.name", "COUNT(x)" and null stay unchanged.
		if (qualifier == null || name == null || !BARE_COLUMN.matcher(name).matches()) {
			return name;
		}
		return qualifier + "." + name;
	}

	/**
	 * A plain identifier: a letter or underscore, then letters, digits or underscores; any dot,
	 * space or parenthesis prevents a match.
	 */
	private static final java.util.regex.Pattern BARE_COLUMN = java.util.regex.Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	/**
	 * 為查詢資訊產生對應SQL語法
	 *
	 * @param queryInfo 使用者所定義的查詢對象，作為將其轉換為查詢PK的SQL語句或載運SQL條件語句的定義對象
	 * {@link #parse(DWQueryInfo)}
	 *
	 * @return 轉換後含SQL語句與參數的對象({@link DWSqlInfo})
	 * */
	@Override
	public DWSqlInfo parse(DWQueryInfo queryInfo) {
		//	customer override method parse(...)
		final String selectSQL = generateSelectSql(queryInfo);
		// The generated SELECT text goes to the two-argument form, which adds conditions, ordering
		// and paging.
		return parse(queryInfo, selectSQL);
	}

	/**
	 * 為查詢資訊產生對應SQL語法
	 *
	 * @param queryInfo 使用者所定義的查詢對象，作為將其轉換為查詢PK的SQL語句或載運SQL條件語句的定義對象
	 * {@link #parse(DWQueryInfo)}
	 *
	 * @param sql 根據需查詢韻頁次查詢不同而變化的查詢SQL語句，如只有PK資訊或全部欄位資
	 *
	 * @return 轉換後含SQL語句與參數的對象({@link DWSqlInfo})
	 * */
	@Override
	public DWSqlInfo parse(DWQueryInfo queryInfo, String sql) {
		final StringBuilder sqlBuilder = new StringBuilder();
		List<Object> parameters = new ArrayList<Object>();

		//	customer override method generateSelectSql(...)
		if( sql == null ) {
			// With no caller SQL, the SELECT is generated here, so hasWhere below tests generated
			// text.
			sql = this.generateSelectSql(queryInfo);
		}
		sqlBuilder.append(sql);

		//	新增系統定義查詢條件
		DWDataSetOperationOption option = new DWDataSetOperationOption();
		// This form ignores any caller option: both the main and the related-table tenant flags
		// follow the static switch.
		option.setTenantEnabled(tenantEnabled);
		option.setRelatedTableTenantEnabled(tenantEnabled);
		// The system condition must replace the query's condition before the filter chain runs and
		// before parseWhere renders it.
		DWQueryCondition addtionalCondition = this.addSystemCondition(queryInfo, option);
		queryInfo.setCondition(addtionalCondition);
		this.getSQLFilter().doFilter(queryInfo, option);

		//	TABLENAME設定給CONDITION來計算欄位時的表名
		DWSqlInfo sqlInfo = this.parseWhere(queryInfo);
		if(sqlInfo != null) {
			//	where subcondition or select subCondition
			boolean hasWhere = sql == null ? false : sql.toUpperCase().contains(" WHERE ");
			// Caller SQL that already filters, e.g. "SELECT * FROM t WHERE a = 1", gets " AND
			// (...)" instead of a second WHERE.
			if( hasWhere ) {
				sqlBuilder.append(" AND ");
			} else {
				sqlBuilder.append(" WHERE ");
			}
			sqlBuilder.append(sqlInfo.getSql());
			// The condition's parameter list becomes the result's list, and attachPageSQLInfo may
			// add page values after it.
			parameters = sqlInfo.getParametersAsList();
		}

		//	分組欄位
		if(!queryInfo.getGroupFields().isEmpty()) {
			// Group fields are written as given, with no table qualifier.
			sqlBuilder.append(" GROUP BY ").append(String.join(", ", queryInfo.getGroupFields()));
		}

		//	加入排序欄位
		if(null != queryInfo.getOrderfields() && !queryInfo.getOrderfields().isEmpty()) {
			sqlBuilder.append(" ORDER BY ");
			for (DWQueryOrderby queryOrderbyMap : queryInfo.getOrderfields()) {
				// Each order name is qualified like select fields, then followed by its direction
				// and a comma.
				sqlBuilder.append(this.qualify(queryInfo, queryOrderbyMap.getName()))
				.append(" ").append(queryOrderbyMap.getOrderby()).append(",");
			}
			// Removes the final comma, so "name ASC,id DESC," becomes "name ASC,id DESC".
			sqlBuilder.deleteCharAt(sqlBuilder.lastIndexOf(","));
		}
		
		//	頁次資訊
		if(queryInfo instanceof DWPagableQueryInfo) {
			DWPagableQueryInfo pagableQueryInfo = (DWPagableQueryInfo) queryInfo;
			int pageSize = pagableQueryInfo.getPageSize();
			int pageNumber = pagableQueryInfo.getPageNumber();
			// The page clause comes last, after ORDER BY, and its parameters follow those of the
			// conditions.
			this.attachPageSQLInfo(sqlBuilder, parameters, pageSize, pageNumber);
		}

		//	回傳DWSQLINFO對象
		DWSqlInfo resultInfo = new DWSqlInfo(sqlBuilder.toString(), parameters);
		// The SQL text and parameter list are returned together; placeholders and parameters
		// appear in the same order.
		return resultInfo;
	}

	/**
	 * 為查詢資訊產生對應SQL語法
	 *
	 * @param queryInfo 使用者所定義的查詢對象，作為將其轉換為查詢PK的SQL語句或載運SQL條件語句的定義對象
	 *
	 * @param sql 根據需查詢韻頁次查詢不同而變化的查詢SQL語句，如只有PK資訊或全部欄位資
	 *
	 * @param option 是否進行多租戶控制的選項
	 *
	 * @return 轉換後含SQL語句與參數的對象({@link DWSqlInfo})
	 * */
	@Override
	public DWSqlInfo parse(DWQueryInfo queryInfo, String sql, DWDataSetOperationOption option) {
		// Same steps as the two-argument form, but the caller's option drives the tenant condition
		// and the filter chain.
		final StringBuilder sqlBuilder = new StringBuilder();
		List<Object> parameters = new ArrayList<Object>();

		//	customer override method generateSelectSql(...)
		if( sql == null ) {
			// A null sql means the SELECT is generated from the query info.
			sql = this.generateSelectSql(queryInfo);
		}
		sqlBuilder.append(sql);

		//	新增系統定義查詢條件
		DWQueryCondition addtionalCondition = this.addSystemCondition(queryInfo, option);
		queryInfo.setCondition(addtionalCondition);
		this.getSQLFilter().doFilter(queryInfo, option);

		//	TABLENAME設定給CONDITION來計算欄位時的表名
		DWSqlInfo sqlInfo = this.parseWhere(queryInfo);
		if(sqlInfo != null) {
			//	where subcondition or select subCondition
			boolean hasWhere = sql == null ? false : sql.toUpperCase().contains(" WHERE ");
			if( hasWhere ) {
				sqlBuilder.append(" AND ");
			} else {
				sqlBuilder.append(" WHERE ");
			}
			sqlBuilder.append(sqlInfo.getSql());
			// Page parameters are appended to this same list by attachPageSQLInfo below.
			parameters = sqlInfo.getParametersAsList();
		}

		//	分組欄位
		if(!queryInfo.getGroupFields().isEmpty()) {
			// Grouping is rendered as in the two-argument form, without qualifiers.
			sqlBuilder.append(" GROUP BY ").append(String.join(", ", queryInfo.getGroupFields()));
		}

		//	加入排序欄位
		if(null != queryInfo.getOrderfields() && !queryInfo.getOrderfields().isEmpty()) {
			sqlBuilder.append(" ORDER BY ");
			for (DWQueryOrderby queryOrderbyMap : queryInfo.getOrderfields()) {
				sqlBuilder.append(this.qualify(queryInfo, queryOrderbyMap.getName()))
				.append(" ").append(queryOrderbyMap.getOrderby()).append(",");
			}
			// Drops the comma after the last ORDER BY term.
			sqlBuilder.deleteCharAt(sqlBuilder.lastIndexOf(","));
		}

		//	頁次資訊
		if(queryInfo instanceof DWPagableQueryInfo) {
			DWPagableQueryInfo pagableQueryInfo = (DWPagableQueryInfo) queryInfo;
			int pageSize = pagableQueryInfo.getPageSize();
			int pageNumber = pagableQueryInfo.getPageNumber();
			// Only pageable query infos get a page clause, and a subclass decides its form.
			this.attachPageSQLInfo(sqlBuilder, parameters, pageSize, pageNumber);
		}

		//	回傳DWSQLINFO對象
		DWSqlInfo resultInfo = new DWSqlInfo(sqlBuilder.toString(), parameters);
		return resultInfo;
	}

	/**
	 * 將指定查詢條件({@link DWQueryCondition})轉換為SQL語句與參數
	 *
	 * @param condition 使用者所定義的查詢條件，要注意組合會用到的條件性與對象組合方式，如欄位等值/關連/連結選項等
	 *
	 * @return 根據改查詢條件轉換後含SQL語句與字串的對象({@link DWSqlInfo})
	 * */
	@Override
	public DWSqlInfo parse(DWQueryCondition condition) {
		// Rendered without a qualifier, so names stay exactly as written in the condition.
		return this.parseCondition(condition, null);
	}

	/**
	 * @param qualifier the table that bare field names belong to (a query with a join), or null
	 */
	private DWSqlInfo parseCondition(DWQueryCondition condition, String qualifier) {
		// Null or empty conditions give null, so callers can skip a WHERE or AND.
		if(condition == null || condition.size() == 0) {
			return null;
		}
		final StringBuilder sqlBuilder = new StringBuilder();
		List<Object> parameters = new ArrayList<Object>();
		boolean hasOtherElementSQL = false;
		sqlBuilder.append("(");
		for (DWQueryElement element : condition.getItems()) {
			// Null items are skipped and leave no join operator behind.
			if(element == null){
				continue;
			}

			DWSqlInfo innerSqlInfo = null;
			if(element instanceof DWQueryCondition) {
				// A nested condition comes back wrapped in its own parentheses, with the same
				// qualifier.
				innerSqlInfo = this.parseCondition((DWQueryCondition) element, qualifier);
			} else if(element instanceof DWQueryField) {
				DWQueryField field = (DWQueryField) element;
				// The field inherits the condition's table name, which NOT IN uses for its
				// metadata lookup.
				field.setTableName(condition.getTableName());
				if (qualifier != null && !this.qualify(qualifier, field.getName()).equals(field.getName())) {
					// A copy carries the qualified name, so the field kept by the condition stays
					// unqualified for later parses.
					field = new DWQueryField(this.qualify(qualifier, field.getName()), field.getOperator(), field.getValues());
					field.setTableName(condition.getTableName());
				}
				innerSqlInfo = this.parse(field);
			} else if(element instanceof DWQueryExists) {
				// EXISTS items are parsed with a default option, so their sub-query gets its own
				// system condition.
				innerSqlInfo = this.parse((DWQueryExists) element);
			} else {
				// Only conditions, fields and EXISTS items can be rendered; any other element type
				// stops the parse.
				throw new  NotImplementedException(
						  "DWQueryConditionElement->"
						+ element.getClass().getSimpleName()
						+ " not support yet!");
			}

			//	innerSQLInfo not null and append suvSQL
			if(innerSqlInfo != null) {
				// The join operator goes only between rendered parts, so items [a, empty
				// condition, b] with AND give "(a = ? AND b = ?)".
				if(hasOtherElementSQL) {
					sqlBuilder.append(" ").append(condition.getJoinOperator()).append(" ");
				}

				sqlBuilder.append(innerSqlInfo.getSql());
				// Inner parameters are appended in item order, matching the order of their
				// placeholders in the text.
				parameters.addAll(innerSqlInfo.getParametersAsList());
				hasOtherElementSQL = true;
			}
		}
		sqlBuilder.append(")");

		DWSqlInfo sqlInfo = new DWSqlInfo(sqlBuilder.toString(), parameters);
		return sqlInfo;
	}

	/**
	 * 將指定查詢條件中的欄位資訊進行SQL語句與參數的轉換
	 *
	 * @param fieldInfo 定義要查詢哪一個欄位要符合哪一些值或範圍
	 *
	 * @return {@link DWSqlInfo}
	 * */
	@Override
	public DWSqlInfo parse(DWQueryField fieldInfo) {
		final StringBuilder sqlBuilder = new StringBuilder();
		List<Object> parameters = new ArrayList<Object>();
		switch (fieldInfo.getOperator()) {
			case BETWEEN:
			case Between:
				sqlBuilder.append(fieldInfo.getName());
				// Every value becomes a parameter, so exactly two values match the two
				// placeholders.
				sqlBuilder.append(" BETWEEN ? AND ?");

				parameters.addAll(Arrays.asList(fieldInfo.getValues()));
				break;
			case EQUAL:
			case Equals:
				// Custom fields go through the overridable hook; other names are written
				// unchanged.
				sqlBuilder.append(isCustField(fieldInfo.getName()) ? this.custFieldSqlForEqual(fieldInfo.getName()) : fieldInfo.getName());
				Object value = fieldInfo.getFirstValue();
				// A null first value becomes "is null" and binds no parameter, because "= NULL"
				// never matches in SQL.
				if( value == null ) {
					sqlBuilder.append(" is null");
				} else {
					sqlBuilder.append(" = ?");
					parameters.add(fieldInfo.getFirstValue());
				}
				break;
			case NotEquals:
				sqlBuilder.append(fieldInfo.getName());
				Object value2 = fieldInfo.getFirstValue();
				// A null first value becomes "is not null" with no parameter.
				if( value2 == null ) {
					sqlBuilder.append(" is not null");
				} else {
					sqlBuilder.append(" <> ?");
					parameters.add(fieldInfo.getFirstValue());
				}
				break;
			case LIKE:
			case Like:
			case GreaterThan:
			case GreaterThanOrEqualTo:
			case LessThan:
			case LessThanOrEqualTo:
				sqlBuilder.append(fieldInfo.getName());
				// The operator's own text, upper-cased, is used as the SQL operator, and only the
				// first value is bound.
				String sqlOperator = fieldInfo.getOperator().getValue().toUpperCase();
				sqlBuilder.append(" ").append(sqlOperator).append(" ?");

				parameters.add(fieldInfo.getFirstValue());
				break;
			case IN:
			case In:
				if(isCustField(fieldInfo.getName())) {
					// Custom fields take their IN text from the hook; the parameters below are
					// added the same way for both branches.
					sqlBuilder.append(this.custFieldSqlForIn(fieldInfo.getName(), fieldInfo.getValues()));
				} else {
					sqlBuilder.append(fieldInfo.getName());
					sqlBuilder.append(" IN (");
					// One placeholder per value, e.g. two values give "IN (?, ?)".
					sqlBuilder.append(String.join(", ", Collections.nCopies(fieldInfo.getValues().length, "?")));
					sqlBuilder.append(")");
				}

				parameters.addAll(Arrays.asList(fieldInfo.getValues()));
				break;
			case NOTIN:
			case NotIn:
				// Metadata is found by the table name that parseCondition set on the field, and
				// its primary keys link the sub-query row to the outer row.
				DWRdbmsMetadata metadata = (DWRdbmsMetadata) DWMetadataContainer.get(fieldInfo.getTableName(), DWRdbmsMetadata.class);
				Collection<String> pkList = metadata.getPrimaryKeys();
				sqlBuilder.append(" NOT EXISTS ( ");
				sqlBuilder.append(" SELECT ");
				sqlBuilder.append(fieldInfo.getName());
				sqlBuilder.append(" FROM ");
				sqlBuilder.append(fieldInfo.getTableName());
				// For table t, key id, field "t.status" and values [1, 2], the result is " NOT
				// EXISTS (  SELECT t.status FROM t AS tb2 WHERE t.id = tb2.id AND  (  tb2.status =
				// ?  OR tb2.status = ?  )) ".
				sqlBuilder.append(" AS tb2 WHERE ");
				
				for (String pk : pkList) {
					sqlBuilder.append(fieldInfo.getTableName());
					sqlBuilder.append(".");
					sqlBuilder.append(pk);
					sqlBuilder.append(" = tb2.");
					sqlBuilder.append(pk);
					sqlBuilder.append(" AND ");
				}
				
				sqlBuilder.append(" ( ");

				for (Object val : fieldInfo.getValues()) {
					sqlBuilder.append(" tb2.");
					// The "table." prefix is stripped so the column is read from the tb2 alias.
					sqlBuilder.append(StringUtils.removeStart(fieldInfo.getName(), fieldInfo.getTableName() + "."));
					sqlBuilder.append(" = ? ");
					parameters.add(val);
					sqlBuilder.append(" OR");
				}
				
				// Removes the final " OR", which is three characters long.
				sqlBuilder.delete(sqlBuilder.length() - 3, sqlBuilder.length());
				sqlBuilder.append(" )) ");
				break;
			default:
				// Operators with no case above stop the parse.
				throw new NotImplementedException(
						String.format("%s operator not support yet!",
						fieldInfo.getOperator().toString()));
		}

		return new DWSqlInfo(sqlBuilder.toString(), parameters);
	}

	/**
	 * 將使用者定義資料集對象({@link DWDataSet})中欄位新增(C)/更新(U)/異動(D)資訊
	 * 轉換為SQL新增/異動/刪除的語句與參數
	 *
	 * @param dataset 使用者定義資料集對象
	 * @return 定義RDBMS語法查詢資料對象
	 * */
	@Override
	public DWDataSetSqlInfo parse(DWDataSet dataset, DWDataSetOperationOption option) {
		DWDataSetSqlInfo datasetSqlInfo = new DWDataSetSqlInfo(dataset, option);
		for (DWDataTable dataTable : dataset.getTables()) {
			// Metadata is looked up once per table and shared by its live rows.
			DWRdbmsMetadata metadata = (DWRdbmsMetadata) DWMetadataContainer.get(dataTable.getName(), DWRdbmsMetadata.class);
			// for inserted and updated rows
			for(DWDataRow row : dataTable.getRows()) {
				// Live rows yield inserts and updates; unchanged rows and updates with nothing to
				// set give null and are left out.
				final DWDataRowSqlInfo rowSqlInfo = parse(row, metadata, option);
				if(rowSqlInfo != null) {
					datasetSqlInfo.add(rowSqlInfo);
				}
			}
			// for deleted rows
			Iterator<DWDataRow> removedRows = dataTable.getRows().getIteratorOfRemovedRows();
			while(removedRows.hasNext()) {
				final DWDataRowSqlInfo rowSqlInfo = parse(removedRows.next(), option);
				if(rowSqlInfo != null) {
					datasetSqlInfo.add(rowSqlInfo);
				}
			}
		}
		// The comparator derives table weights from the collected statements, then orders inserts
		// first, updates next and deletes last.
		datasetSqlInfo.sort(new DWDataRowSqlInfoComparator(datasetSqlInfo));
		return datasetSqlInfo;
	}

	/**
	 * 將使用者定義資料對象({@link DWDataRow})的新增(C)/更新(U)/異動(D)資訊
	 * 轉換為SQL新增/異動/刪除的語句與參數
	 *
	 * @param row 使用者定義資料對象
	 * @param option 資料集操作選項
	 * @return {@link DWDataRowSqlInfo}
	 * */
	@Override
	public DWDataRowSqlInfo parse(DWDataRow row, DWDataSetOperationOption option) {
		String tableName = row.getDataTable().getName();
		DWRdbmsMetadata metadata = (DWRdbmsMetadata) DWMetadataContainer.get(tableName, DWRdbmsMetadata.class);
		// Looks up the table's metadata, then uses the shared row builder.
		return parse(row, metadata, option);
	}

	/**
	 * 將使用者定義資料對象({@link DWDataRow}) 以及 定義RDBMS語法與對應資料對象資訊({@link DWRdbmsMetadata})
	 * 的新增(C)/更新(U)/異動(D)資訊
	 * 轉換為SQL新增/異動/刪除的語句與參數
	 *
	 * @param row 使用者定義資料對象
	 * @param metadata 定義RDBMS語法與對應資料對象資訊({@link DWRdbmsMetadata})
	 * @param option 資料集操作選項
	 *
	 * @return {@link DWDataRowSqlInfo}
	 * */
	private DWDataRowSqlInfo parse(DWDataRow row, DWRdbmsMetadata metadata, DWDataSetOperationOption option) {
		//	SQL filters (management fields, tenant ...) on rows to write
		if(!"".equals(row.getState())) {
			// Rows with an empty state are not written, so they skip the filter chain.
			this.getSQLFilter().doFilter(row, option);
		}

		//	多租戶：資料列缺少租戶欄位時，以profile中的租戶ID補上
		if(tenantEnabled && option != null
		&& option.isTenantEnabled()
		&& !row.getData().containsKey(tenantColumnName)) {
			// The profile is read only when the row lacks the tenant column.
			final Map<String, Object> profile = DWServiceContext.getContext().getProfile();
			if(!profile.containsKey(IAM_TENANTSID)) {
				throw new DWDataException("13012", 
						String.format("[DWDAO]DWCommandSQL.parse: %s is missing in profile", IAM_TENANTSID));
			}

			// The profile value must be a Long; any other type fails the cast.
			final Long tenantSid = (Long) profile.get(IAM_TENANTSID);

			// The tenant column is set on the row before the state switch, so an insert lists it
			// and an update sets it.
			row.set(tenantColumnName, tenantSid);
		}

		//	must be CUD in operation
		DWDataRowSqlInfo sqlInfo = null;
		switch(row.getState()) {
			case "C":
				// The state strings decide the statement: "C" inserts, "U" updates and "D"
				// deletes.
				sqlInfo = parseInsertSql(row, metadata, option);
				break;

			case "U":
				sqlInfo = parseUpdateSql(row, metadata, option);
				break;

			case "D":
				sqlInfo = parseDeleteSql(row, metadata, option);
				break;

			default:
				// An empty state yields null; any other unknown state raises 13008.
				if(!"".equals(row.getState())) {
					throw new DWDataException("13008", String.format("This Operation[%s] is unknown!", row.getState()));
				}
		}
		return sqlInfo;
	}

	/**
	 * <b>將關聯資料表指定欄位的值轉為合適的資料類型</b>
	 * <p>
	 * <b>刪除新增異動時，資料集欄位值如果是數值型，但不允許為空時需調整參數資料型態</b>
	 *
	 * @param cellValue 欄位值
	 * @param fieldInfo 關聯資料表中指定欄位詳細資訊
	 *
	 * @return 回傳處理後的欄位值
	 * */
	private Object processCellValue(Object cellValue, DWRdbmsField fieldInfo) {
		Object processValue = cellValue;
		// Only numeric, non-nullable columns change: null or "" becomes 0, e.g. "" for a NOT NULL
		// integer column; nullable numeric columns keep "".
		if(fieldInfo.isNumericType()
		&& !fieldInfo.isNullable()
		&& (processValue == null || processValue.toString().length() == 0)) {
			processValue = 0;
		}
		return processValue;
	}

	/**
	 * 將使用者定義資料對象({@link DWDataRow}) 以及 定義RDBMS語法與對應資料對象資訊({@link DWRdbmsMetadata})
	 * 的新增(C)資訊
	 * 轉換為SQL新增的語句與參數
	 *
	 * @param row 使用者定義資料對象
	 * @param metadata 定義RDBMS語法與對應資料對象資訊({@link DWRdbmsMetadata})
	 * @param option 資料集操作選項
	 *
	 * @return {@link DWDataRowSqlInfo}
	 * */
	private DWDataRowSqlInfo parseInsertSql(DWDataRow row, DWRdbmsMetadata metadata, DWDataSetOperationOption option) {
		// Requires a non-null option, because the insert option is read from it below.
		String tableName = row.getDataTable().getName();
		Map<String, Object> dataMap = row.getData();
		Object cellValue = null;

		StringBuilder sqlBuilder = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		List<String> insertColumnList = new ArrayList<>();

		//取得自動補值資訊
		DWAutoIncrementOption.DWAutoIncrementSource valueSource = option.getInsertOption().getAutoIncrementOption().getSource(tableName);
		// A non-null source means the table has auto-fill columns, each with a value proxy.
		boolean hasAutoIncrementSource = valueSource != null;

		DWAutoIncrementOption.DWAutoIncrementValueProxy[] valueProxys = null;
		List<String> autoIncrementRefColumns = null;
		if( hasAutoIncrementSource) {
			//取得所有補值欄位
			valueProxys = valueSource.getValues();
			//取得補值目標欄位，資料列中缺少者先補上null
			autoIncrementRefColumns = Arrays.stream(valueProxys)
					.map(i->i.getTargetColumn())
					.collect(Collectors.toList());

			for( String targetColumn : autoIncrementRefColumns ) {
				if( !dataMap.containsKey(targetColumn) ) {
					// Missing auto-fill columns are added to the row as null before the column
					// loop, so they still appear in the INSERT.
					row.set(targetColumn, null);
				}
			}
		} else {
			autoIncrementRefColumns = Collections.emptyList();
		}

		sqlBuilder.append("INSERT INTO ").append(tableName).append("(");
		for(Map.Entry<String, Object> cell : dataMap.entrySet()) {
			String columnName = cell.getKey();

			//	except rowstate column
			if(DWDataRowState.isRowStateColumn(columnName)) {
				continue;
			}

			//	except row collection
			cellValue = cell.getValue();
			// Nested row collections are child rows and get statements of their own.
			if(cellValue instanceof DWDataRowCollection) {
				continue;
			}

			//	except metadata no column
			DWRdbmsField rdbmsField = metadata.tryGetField(columnName);
			// Keys not described in the metadata are not table columns and are skipped.
			if(rdbmsField == null) {
				continue;
			}

			//	null value to proper value like 0(numeric) to avoid error
			cellValue = this.processCellValue(cellValue, rdbmsField);
			// The column is recorded before its parameter, so columns and parameters stay in step.
			insertColumnList.add(columnName);

			//如果欄位有自動補值設定，且行的的值為null，則參數使用proxy
			if( autoIncrementRefColumns.contains(columnName)
			&& cell.getValue() == null) {
				DWAutoIncrementOption.DWAutoIncrementValueProxy valueProxy = Arrays.stream(valueProxys)
						.filter(s->s.getTargetColumn().equals(cell.getKey()))
						.findFirst()
						.get();
				params.add(valueProxy);
			} else {
				params.add(cellValue);
			}
		}

		// Columns [id, name] give "INSERT INTO t(id, name) VALUES (?, ?)", in the order of the
		// row's data map.
		sqlBuilder.append(String.join(", ", insertColumnList)).append(") VALUES (")
		.append(String.join(", ", Collections.nCopies(insertColumnList.size(), "?")))
		.append(")");

		DWDataRowSqlInfo sqlInfo = new DWDataRowSqlInfo(metadata, row, sqlBuilder.toString(), params);
		return sqlInfo;
	}
	
	public boolean containsIgnoreCase( String str, Collection<String> list ) {
        for (String i : list) {
            // Compares ignoring case; a null element in the list would throw.
            if ( i.equalsIgnoreCase(str) ) {
                return true; 
            }
        }
        return false;
    }

	/**
	 * 將使用者定義資料對象({@link DWDataRow}) 以及 定義RDBMS語法與對應資料對象資訊({@link DWRdbmsMetadata})
	 * 的更新(U)資訊
	 * 轉換為SQL更新的語句與參數
	 *
	 * @param row 使用者定義資料對象
	 * @param metadata 定義RDBMS語法與對應資料對象資訊({@link DWRdbmsMetadata})
	 * @param option 資料集操作選項
	 *
	 * @return {@link DWDataRowSqlInfo} or null
	 * */
	private DWDataRowSqlInfo parseUpdateSql(DWDataRow row, DWRdbmsMetadata metadata, DWDataSetOperationOption option) {
		String tableName = row.getDataTable().getName();
		Map<String, Object> dataMap = row.getData();
		Collection<String> pkList = metadata.getPrimaryKeys();

		StringBuilder sqlBuilder = new StringBuilder();
		List<Object> params = new ArrayList<Object>();

		String versionControlFieldName = metadata.getVersionControl();
		Object currentVersion = null;

		Map<String, Object> pkInfo = new HashMap<>();
		DWDataOptimisticLockingInfo lockingInfo = null;
		sqlBuilder.append("UPDATE ").append(tableName).append(" SET ");
		for(Map.Entry<String, Object> cell : dataMap.entrySet()) {
			String columnName = cell.getKey();

			//	except rowstate column
			if(DWDataRowState.isRowStateColumn(columnName)) {
				continue;
			}

			//	except row collection
			Object cellValue = cell.getValue();
			if(cellValue instanceof DWDataRowCollection) {
				continue;
			}

			//	except metadata no column
			DWRdbmsField rdbmsField = metadata.tryGetField(columnName);
			if(rdbmsField == null) {
				continue;
			}

			//	null value to proper value like 0(numeric) to avoid error
			columnName = rdbmsField.getName();
			cellValue = this.processCellValue(cellValue, rdbmsField);
			// The version column is matched ignoring case, and it is incremented in SQL instead of
			// bound, e.g. "version = version + 1".
			if(versionControlFieldName != null && versionControlFieldName.equalsIgnoreCase(columnName.toLowerCase())) {
				//	樂觀鎖只有單純在VERSION上+1
				sqlBuilder.append(columnName).append(" = ").append(columnName).append(" + 1").append(",");

				//	this row locking information
				currentVersion = cellValue;
				lockingInfo = new DWDataOptimisticLockingInfo(tableName);
				lockingInfo.setLockingVersion(currentVersion);
			} else if (pkList.contains(columnName)) {
				pkInfo.put(columnName, cellValue);
			} else {
				// SET uses the row's own key spelling; each term ends in " ," and the last comma
				// is removed later.
				sqlBuilder.append(cell.getKey()+" = ? ,");
				params.add(cellValue);
			}
		}

		//	已經至最後一層了，但仍無法找到任何更新欄位，則可略過不做
		if(params.size() == 0) {
			log.debug("this row ["+ row+ "] has no any update field info!");
			return null;
		}

		//	無主鍵
		if(pkList.isEmpty()) {
			// This check runs after the empty check, so a row with nothing to set returns null
			// even when the table has no primary key.
			throwNoPKInMetadataException(tableName);
		}
		
		// "WHERE 1=1" lets each key condition begin with AND. For row {id=5, name=x, version=3},
		// the result is "UPDATE t SET version = version + 1,name = ?  WHERE 1=1  AND id = ? AND
		// version = ?".
		sqlBuilder.deleteCharAt(sqlBuilder.lastIndexOf(",")).append(" WHERE 1=1 ");
		//	加入主鍵條件
		for(String pk : pkList) {
			sqlBuilder.append(" AND " + pk + " = ?");
			Object cellValue = pkInfo.get(pk);
			if(cellValue == null) {
				// A key absent from the row also reads as null here and raises 13010.
				throwPKFieldIsNullException(row, pk);
			}
			// Key values follow the SET values, giving parameters [x, 5, 3] in the example above.
			params.add(cellValue);
		}

		if(lockingInfo != null) {
			lockingInfo.setPrimaryKeyInfo(pkInfo);
			// The version condition comes after the key conditions, and its old value is the last
			// parameter.
			sqlBuilder.append(" AND ").append(versionControlFieldName).append(" = ").append("?");
			params.add(currentVersion);
		}
		DWDataRowSqlInfo sqlInfo = new DWDataRowSqlInfo(metadata, row, sqlBuilder.toString(), params);
		if(lockingInfo != null ) {
			// The locking info carries the table, the old version and the primary key values along
			// with the statement.
			sqlInfo.setLockingInfo(lockingInfo);
		}

		return sqlInfo;
	}

	/**提示對應值的詳細資訊*/
	private static void throwNoPKInMetadataException(String tableName) {
		// Always throws, so callers never continue past a table with no primary key.
		throw new DWDataException("13009", String.format("Table(%s) has no any Primary Key definition!", tableName));
	}

	/**提示對應值的詳細資訊*/
	private static void throwPKFieldIsNullException(DWDataRow row, String pk) {
		// Always throws, naming the row and the key that has no value.
		throw new DWDataException("13010", String.format("This row(%s) pk field(%s) value is null!", row, pk));
	}

	/**
	 * 將使用者定義資料對象({@link DWDataRow}) 以及 定義RDBMS語法與對應資料對象資訊({@link DWRdbmsMetadata})
	 * 的異動(D)資訊
	 * 轉換為SQL刪除的語句與參數
	 *
	 * @param row 使用者定義資料對象
	 * @param metadata 定義RDBMS語法與對應資料對象資訊({@link DWRdbmsMetadata})
	 * @param option 資料集操作選項
	 *
	 * @return {@link DWDataRowSqlInfo}
	 * */
	private DWDataRowSqlInfo parseDeleteSql(DWDataRow row, DWRdbmsMetadata metadata, DWDataSetOperationOption option) {
		String tableName = row.getDataTable().getName();
		Map<String, Object> dataMap = row.getData();
		Collection<String> pkList = metadata.getPrimaryKeys();

		StringBuilder sqlBuilder = new StringBuilder();
		List<Object> params = new ArrayList<Object>();

		String versionControlFieldName = metadata.getVersionControl();

		sqlBuilder.append("DELETE FROM ").append(tableName).append(" WHERE ");

		//	以資料列條件(DWBatchCondition)整批刪除
		if(option != null && option.getDeleteOption().isBatchCondition() && row.getCondition() != null) {
			// Rendered with the plain condition parse, so no qualifier or tenant condition is
			// added here.
			DWSqlInfo conditionSqlInfo = this.parse(row.getCondition());
			sqlBuilder.append(conditionSqlInfo.getSql());
			return new DWDataRowSqlInfo(metadata, row, sqlBuilder.toString(), conditionSqlInfo.getParametersAsList());
		}

		//	無主鍵
		if(pkList.isEmpty()) {
			// Raises 13009 when the table defines no primary key.
			throwNoPKInMetadataException(tableName);
		}
		
		//	加入主鍵條件
		int i = 0;
		Map<String, Object> pkInfo = new HashMap<>();
		for(String pk : pkList) {
			// Only the first key goes without a leading AND.
			if(++i != 1) {
				sqlBuilder.append(" AND ");
			}

			sqlBuilder.append(pk).append(" = ?");

			// Keys are matched to row keys ignoring case, unlike the update builder.
			Optional<String> result = dataMap.keySet().stream().filter(key->key.equalsIgnoreCase(pk)).findFirst();
			if(result.isPresent()) {
				Object pkValue = dataMap.get(result.get());
				// A key present with a null value is bound as null; only a key missing from the
				// row raises 13010.
				params.add(pkValue);
				pkInfo.put(pk, pkValue);
			} else {
				throwPKFieldIsNullException(row, pk);
			}
		}

		//	樂觀鎖控制
		DWDataOptimisticLockingInfo lockingInfo = null;
		// The version key must match the row's key exactly, and without it the delete has no
		// version check; e.g. keys id and version v give "DELETE FROM t WHERE id = ? AND v = ?".
		if(versionControlFieldName != null && dataMap.containsKey(versionControlFieldName)) {
			Object currentVersion = dataMap.get(versionControlFieldName);

			sqlBuilder.append(" AND ");
			sqlBuilder.append(versionControlFieldName).append(" = ?");
			params.add(currentVersion);

			//	this row locking information
			lockingInfo = new DWDataOptimisticLockingInfo(tableName);
			lockingInfo.setLockingVersion(currentVersion);
			// The locking info receives the same key values that were bound above.
			lockingInfo.setPrimaryKeyInfo(pkInfo);
		}

		DWDataRowSqlInfo sqlInfo = new DWDataRowSqlInfo(metadata, row, sqlBuilder.toString(), params);
		if(lockingInfo != null ) {
			sqlInfo.setLockingInfo(lockingInfo);
		}

		return sqlInfo;
	}

	/**
	 * 根據指定條件來源表格與條件資訊
	 * 將資料轉換為SQL刪除的語句與參數
	 *
	 * @param tableName 來源資料表的名稱
	 * @param condition 指定查詢條件定義對象
	 *
	 * @return {@link DWSqlInfo}
	 * */
	@Override
	public DWSqlInfo parseDeleteSql(String tableName, DWQueryCondition condition) {
		// No system condition or filter chain is applied, so the delete uses the condition exactly
		// as given.
		DWSqlInfo conditionSqlInfo = this.parse(condition);
		StringBuilder delSql = new StringBuilder();

		delSql.append("DELETE FROM ")
		.append(tableName)
		.append(" WHERE ")
		.append(conditionSqlInfo.getSql());

		// The delete statement takes its parameters straight from the condition.
		DWSqlInfo sqlInfo = new DWSqlInfo(delSql.toString(), conditionSqlInfo.getParametersAsList());
		return sqlInfo;
	}

	/**
	 * 根據指定條件與查詢定義來源表格與條件資訊
	 * 產生詳合組後的SQL語法定義與資料屬性
	 *
	 * @param queryInfo 查詢定義檔
	 * @param option 資料集操作選項
	 *
	 * @return {@link DWQueryCondition}
	 * */
	private DWQueryCondition addSystemCondition(DWQueryInfo queryInfo, DWDataSetOperationOption option) {
		//	TODO: 關聯性
		final DWQueryCondition originalCondition = queryInfo.getCondition();
		// Set when the caller's condition already holds the tenant field.
		boolean isExistTenantCondition = false;		//	檢核後的非存在映像

		//	開啟是否開啟多租戶及 是否啟動特定查詢租戶開關
		if(tenantEnabled
		&& option.isTenantEnabled()) {
			//	獲取IAM之TENANTSID
			final Map<String, Object> profile = DWServiceContext.getContext().getProfile();
			//	必須要有：此時作業被包括於租戶查詢/異動/刪除等作業，故profile中必須有IAM_TENANTSID
			if(profile.containsKey(IAM_TENANTSID)) {
				// The tenant field is "table.column" when the query has a table name, e.g.
				// "orders.tenant_id", and the bare column name otherwise.
				final String tableName = queryInfo.getTableName();
				final String tenantFullColunmName = StringUtils.isNotBlank(tableName)
													?	tableName + "." + tenantColumnName
													:	tenantColumnName;
				//	開始條件前先一本正經看一下原始的QUERYINFO有沒有個租戶欄位
				if(originalCondition != null
				&& originalCondition.size() > 0) {
					// Only top-level fields are checked, by exact name, so a bare "tenant_id" in a
					// query on a named table does not count.
					for(DWQueryElement element : originalCondition.getItems()) {
						if(element instanceof DWQueryField) {
							DWQueryField field = (DWQueryField) element;
							//	forget other property format but table name + columnName existence
							if(field.getName().equals(tenantFullColunmName)) {
								isExistTenantCondition = true;
							}
						}
					}
				}
				
				//	原本就有租戶條件則無須再額外加租戶SQL語法設定
				DWQueryCondition systemCondition = new DWQueryCondition();
				//	加語句
				if(isExistTenantCondition) {
					// A condition that already filters by tenant is returned unchanged.
					systemCondition = originalCondition;
				} else {
					//	條件附加
					systemCondition.addCondition(originalCondition);		//	原查詢條件掛子層
					// The new condition holds the original as a nested child next to the tenant
					// equality, so the original's own join operator stays inside its parentheses.
					systemCondition.addEqualInfo(tenantFullColunmName, profile.get(IAM_TENANTSID));
				}

				//	回傳要替代目前的QUERYINFO的條件以達到租戶要求的查詢結果
				return systemCondition;
			} else {
				// Tenant-scoped queries need the tenant id in the profile; without it they raise
				// 13013.
				throw new DWDataException("13013", 
						String.format("[DWDAO]DWCommonSQLDialect.addSystemCondition: %s is missing in profile", IAM_TENANTSID));
			}
		}

		//	無業務需要或是租戶條件合法則返回
		return originalCondition;
	}

	/**
	 * 寶適度比較器
	 * @see {@link Comparator}
	 * */
	private class DWDataRowSqlInfoComparator implements Comparator<DWDataRowSqlInfo> {
		/**權重資訊*/
		private Map<String, Integer> weightInfo = new HashMap<>();

		/**
		 * 初始權重資訊容器
		 * @param datasetSqlInfo <code>DWDataSetSqlInfo</code>
		 *
		 * @see {@link #analyze(DWDataSetSqlInfo)}
		 * */
		private DWDataRowSqlInfoComparator(DWDataSetSqlInfo datasetSqlInfo) {
			// Weights are computed once, from the tables of the statements collected so far.
			this.analyze(datasetSqlInfo);
		}

		/**
		 * 是否所有目標表格的主鍵欄位皆在目標對齊資訊中皆符合
		 * @param targetJoinKeys 對齊資訊
		 * @param targetPrimaryKeys 目標表格的主鍵欄位
		 *
		 * @return boolean
		 * */
		private boolean allMatched(Collection<String> targetJoinKeys, Collection<String> targetPrimaryKeys) {
			// True when every primary key is among the join keys; an empty key list counts as
			// matched.
			return targetPrimaryKeys.stream().allMatch(pk->{
				return targetJoinKeys.contains(pk);
			});
		}

		/**
		 * 取得大於基礎權重的可用權重
		 * @param baseWeight 基礎權重
		 * @param higher 未使用
		 *
		 * @return int
		 * */
		private int getAvailableWeight(int baseWeight, boolean higher) {
			// The weights are sorted ascending so the scan can find the smallest weight above
			// baseWeight.
			List<Integer> sortedWeightInfo = new ArrayList<>(this.weightInfo.values());
			Collections.sort(sortedWeightInfo);

			Integer maxWeight = null;
			Integer previousWeight = null;
			for(Integer weight : sortedWeightInfo) {
				previousWeight = weight;
				// previousWeight is assigned before the break, so it equals maxWeight when one is
				// found; the result is the smallest stored weight above baseWeight, e.g. [500,
				// 1000] with base 500 gives 1000.
				if(baseWeight < weight) {
					maxWeight = weight;
					break;
				}
			}

			//	大的依舊沒有僅只能往上加拉開差距
			if(maxWeight == null) {
				// If no stored weight is higher, the largest one is doubled, e.g. 1000 gives 2000.
				// The list is never empty here, because baseWeight itself came from the map.
				maxWeight = sortedWeightInfo.get(sortedWeightInfo.size() - 1);
				return maxWeight * 2;
			}
			return previousWeight + (maxWeight - previousWeight)/2;
		}

		/**
		 * 如果為相關聯表格間，則進行更新權重
		 * @param primaryMetadata 主件表格Metadata
		 * @param ra 對應關聯資訊
		 *
		 * @see {@link #analyze(DWDataSetSqlInfo)}
		 * */
		private void updateWeightInfo(DWRdbmsMetadata primaryMetadata, DWRdbmsRelationshipAttribute ra) {
			String primaryTableName = primaryMetadata.getName();
			String targetTableName = ra.getDetailTableName();
			DWRdbmsMetadata targetMetadata = (DWRdbmsMetadata) DWMetadataContainer.get(targetTableName, DWRdbmsMetadata.class);

			//	base primary
			int baseWeight = 1000;

			boolean isOneToMany = ra.isOneToMany();
			boolean isOneToOne = ra.isOneToOne();
			Integer primaryWeight = null;
			Integer targetWeight = null;

				primaryWeight = this.weightInfo.get(primaryTableName);
				targetWeight = this.weightInfo.get(targetTableName);
				// In one-to-many, the master defaults to 1000 and a new detail table gets half,
				// 500. If the detail already weighs as much as the master, the master is raised
				// above it.
				if(isOneToMany) {
					if(primaryWeight == null) {
						primaryWeight = baseWeight;
					}
					if(targetWeight == null) {
						//	設定最下層優先
						targetWeight = primaryWeight/2;
					} else if(targetWeight >= primaryWeight) {	//	被底層限制住不用再往上層應上去
						primaryWeight = this.getAvailableWeight(targetWeight, true);
					}

					this.weightInfo.put(primaryTableName, primaryWeight);
					this.weightInfo.put(targetTableName, targetWeight);
				} else if (isOneToOne) {
					isOneToOne = true;
					if(targetWeight == null) {
						targetWeight = baseWeight;
					}

					if(primaryWeight == null) {
						//	設定最下層優先
						primaryWeight = targetWeight/2;
					} else if(primaryWeight >= targetWeight) {	//	被底層限制住不用再往上層應上去
						targetWeight = this.getAvailableWeight(primaryWeight, true);
					}

					this.weightInfo.put(primaryTableName, primaryWeight);
					this.weightInfo.put(targetTableName, targetWeight);
				}
		}

		/**
		 * 開始進行權重指定(底層>表身>表頭)
		 * @param datasetSqlInfo create / update / delete
		 * */
		private void analyze(DWDataSetSqlInfo datasetSqlInfo) {
			//	step1.	取得所有資料列對應表格的Metadata(不重複)
			List<DWRdbmsMetadata> metadatas = new ArrayList<>();
			// Each distinct table's metadata is collected once, using the metadata's equals.
			for(DWDataRowSqlInfo sqlInfo : datasetSqlInfo) {
				DWRdbmsMetadata metadata = (DWRdbmsMetadata) DWMetadataContainer.get(sqlInfo.getRow().getDataTable().getName(), DWRdbmsMetadata.class);
				if(metadatas.contains(metadata)) {
					continue;
				}
				metadatas.add(metadata);
			}
			
			// Only tables with statements are used as masters, but their detail tables receive
			// weights too.
			metadatas.stream().forEach(m->{
				Collection<DWRdbmsRelationshipAttribute> relations = m.getAttributes(DWRdbmsRelationshipAttribute.class);
				for(DWRdbmsRelationshipAttribute ra : relations) {
					updateWeightInfo(m, ra);
				}
			});
		}

		/**
		 * 比較兩寶件間異動優先(新增優先)
		 *
		 * @param sqlInfo1 {@link DWDataRowSqlInfo} 資訊
		 * @param sqlInfo2 {@link DWDataRowSqlInfo} 資訊
		 * @return see {@link Comparator#compare(Object, Object)}
		 * */
		@Override
		public int compare(DWDataRowSqlInfo sqlInfo1, DWDataRowSqlInfo sqlInfo2) {
			DWDataRow row1 = sqlInfo1.getRow();
			DWDataRow row2 = sqlInfo2.getRow();
			//	new > update / delete

			//	新增則為先做寫入
			if(row1.isNew()) {
				if(!row2.isNew()) {	//	新增>異動
					return -1;
				}
			} else if(row2.isNew()){			//	新增>異動
				return 1;
			}

			//	新增權重情形，若兩者為不同表格則需進入羽權重比較
			if(row1.isNew()
			&& row2.isNew()
			&& !row1.getDataTable().getName().equals(row2.getDataTable().getName())) {
				//	若權重未設定則為相同值(關連性)
				Integer row1Weight = this.weightInfo.get(row1.getDataTable().getName());
				// A table with no weight counts as 0.
				Integer row2Weight = this.weightInfo.get(row2.getDataTable().getName());
				if(row1Weight == null) {
					row1Weight = 0;
				}
				if(row2Weight == null) {
					row2Weight = 0;
				}
				// Inserts of higher-weight tables come first, e.g. a master at 1000 is inserted
				// before its detail at 500.
				return row1Weight > row2Weight ? -1 : row1Weight < row2Weight ? 1 : 0;
			}

			//	異動先於刪除
			if(row1.isDeleted() != row2.isDeleted()) {
				// Among rows that are not new, updates come before deletes.
				return row1.isDeleted() ? 1 : -1;
			}

			//	刪除權重情形，若兩者為不同表格則需進入羽權重比較
			if(row1.isDeleted()
			&& row2.isDeleted()
			&& !row1.getDataTable().getName().equals(row2.getDataTable().getName())) {
				//	若權重未設定則為相同值(關連性)
				Integer row1Weight = this.weightInfo.get(row1.getDataTable().getName());
				// As with inserts, a table with no weight counts as 0.
				Integer row2Weight = this.weightInfo.get(row2.getDataTable().getName());
				if(row1Weight == null) {
					row1Weight = 0;
				}
				if(row2Weight == null) {
					row2Weight = 0;
				}
				// Deletes use the reverse order: lower weights first, so a detail at 500 is
				// deleted before its master at 1000.
				return row1Weight > row2Weight ? 1 : row1Weight < row2Weight ? -1 : 0;
			}

			// Rows of the same table, and pairs of updates, keep an equal rank.
			return 0;
		}
	}
	
	/**
	 * A string list whose contains ignores letter case.
	 */
	public class CustomStringList extends ArrayList<String> {
	    @Override
	    public boolean contains(Object o) {
	    	// The argument must be a String, and a null one throws once the list holds any
	    	// element.
	    	String paramStr = (String)o;
	        for (String s : this) {
	            if (paramStr.equalsIgnoreCase(s)) {
	                return true;
	            }
	        }
	        return false;
	    }
	}

}
