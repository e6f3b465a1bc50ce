/*
 * Turns an indicator's raw usage-detail rows into aggregated usage-statistics rows. It builds a
 * SELECT … WHERE … GROUP BY statement over the details table for the context's area, runs it
 * through the DAO, and stores the rows in the context. Each public entry point first puts the
 * indicator's stats and details table info and a storage-type flag into the context, and the two
 * inner helpers read them back from there. Contexts that carry query parameters go to the
 * query-params helper; all other contexts go to the tenant/app/date helper. A configured cleaner
 * runs before the work and a configured writer receives the result afterwards.
 */
package com.drarenor.app.cloud.resources.indicator.calculator;

import com.drarenor.app.cloud.resources.component.ISVInfoProvider;
import com.drarenor.app.cloud.resources.dao.DWQueryStatsColumnType;
import com.drarenor.app.cloud.resources.dao.DaoUtils;
import com.drarenor.app.cloud.resources.dao.UsageDetailsDaoProxy;
import com.drarenor.app.cloud.resources.dao.UsageStatsDaoProxy;
import com.drarenor.app.cloud.resources.indicator.constant.UsageType;
import com.drarenor.app.cloud.resources.indicator.pojo.DataSourceInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.FieldInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.FunctionFieldInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardDetailsTableInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardStatsTableInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StatsColumnType;
import com.drarenor.app.cloud.resources.indicator.statistics.UsageStatsCleaner;
import com.drarenor.app.cloud.resources.indicator.statistics.UsageStatsWriter;
import com.drarenor.app.cloud.resources.service.pojo.UsageStatsQueryParams;
import com.drarenor.app.cloud.resources.service.time.DateTimePeriod;
import com.drarenor.app.cloud.resources.service.time.TimeGroup;
import com.drarenor.app.cloud.resources.service.time.TimeGroupUtils;
import com.drarenor.app.cloud.resources.service.time.TimePeriod;
import com.drarenor.app.cloud.resources.service.time.YearMonthTimePeriod;
import com.drarenor.app.cloud.resources.service.utils.UsageDataUtils;
import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWQueryCondition;
import com.drarenor.app.dao.DWQueryValueOperator;
import com.drarenor.app.dao.DWSqlInfo;
import com.drarenor.app.dao.dialect.DWSQLDialect;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.tools.diagnostics.esp.service.DWESPDAPLogFileService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The inner helpers are non-static, so they use this instance's injected dao and isvInfoProvider;
 * calling into them before injection has filled those fields would fail.
 */
public class StandardUsageStatsCalculator extends UsageStatsCalculator {
	/**
	 * Keys under which prepareContextData stores per-call data in the context; every helper method
	 * reads its table info back through these keys.
	 */
	private static String KEY_STATS_TABLE_INFO = "statsTableInfo";
	private static String KEY_DETAILS_TABLE_INFO = "detailsTableInfo";
	private static String KEY_IS_STORAGE_TYPE = "isStorageType";
	/**
	 * Each format takes the alias last; the field variants take the source column first. Example:
	 * FORMAT_SELECT_FUNCTION_SUM_FIELD with amount and usage_amount gives SUM(amount) as
	 * usage_amount, while SUM(1) counts the rows in each group.
	 */
	public static final String FORMAT_SELECT_FUNCTION_SUM_1 = "SUM(1) as %s";
	public static final String FORMAT_SELECT_FUNCTION_SUM_FIELD = "SUM(%s) as %s";
	public static final String FORMAT_SELECT_FUNCTION_MAX_FIELD = "MAX(%s) as %s";

	/**
	 * One helper per calculation path, created together with the calculator; neither keeps
	 * per-call state, because everything is read from the context.
	 */
	private GroupByTenantAPPAndDateCalculateHelper generalCalculateHelper = new GroupByTenantAPPAndDateCalculateHelper();
	private UsageStatsQueryParamsCalculateHelper queryParamsCalculateHelper = new UsageStatsQueryParamsCalculateHelper();
	@Autowired
	private DWDao dao;
	@Autowired
	private UsageDetailsDaoProxy detailsDaoProxy;
	@Autowired
	private UsageStatsDaoProxy statsDaoProxy;
	@Autowired
	private ISVInfoProvider isvInfoProvider;

	private Log log = LogFactory.getLog(StandardUsageStatsCalculator.class);

	/**
	 * The casts require the indicator's data source to use the standard stats and details table
	 * info types; any other type throws ClassCastException here, before any SQL is built.
	 */
	private void prepareContextData(UsageStatsCalculateContext context){
		DataSourceInfo dataSourceInfo = context.getIndicator().getDataSourceInfo();

		context.putData(KEY_STATS_TABLE_INFO,(StandardStatsTableInfo)dataSourceInfo.getStatsTableInfo());
		context.putData(KEY_DETAILS_TABLE_INFO,(StandardDetailsTableInfo)dataSourceInfo.getDetailsTableInfo());

		// Only the query-params helper reads this flag, and it covers both STORAGE and DC_STORAGE;
		// the general helper checks STORAGE on its own.
		boolean isStorageType = context.getIndicator().getType() == UsageType.STORAGE ||
				context.getIndicator().getType() == UsageType.DC_STORAGE;
		context.putData(KEY_IS_STORAGE_TYPE,isStorageType);
	}
	
	@Override
	public void calculate(UsageStatsCalculateContext context) throws Exception {
		prepareContextData(context);

		super.calculate(context);
	}

	@Override
	public DWSqlInfo parseSQL(UsageStatsCalculateContext context) throws Exception {
		prepareContextData(context);

		DWSqlInfo sqlInfo = null;
		boolean isQueryParamsContext = context instanceof UsageStatsQueryParamsCalculateContext;
		if(isQueryParamsContext) {
			sqlInfo = queryParamsCalculateHelper.parseSQL((UsageStatsQueryParamsCalculateContext)context);
		} else {
			throw new DWRuntimeException("UsageStatsCalculateContext is not support for parseForUnionAll method!");
		}
		return sqlInfo;
	}

	@Override
	public DWSqlInfo parseConditionSQL(UsageStatsCalculateContext context) throws Exception {
		prepareContextData(context);

		DWSqlInfo sqlInfo = null;
		boolean isQueryParamsContext = context instanceof UsageStatsQueryParamsCalculateContext;
		if(isQueryParamsContext) {
			sqlInfo = queryParamsCalculateHelper.parseWhereCondition((UsageStatsQueryParamsCalculateContext)context);
		} else {
			throw new DWRuntimeException("UsageStatsCalculateContext is not support for parseForUnionAll method!");
		}
		return sqlInfo;
	}

	@Override
	protected void beforeCalculate(UsageStatsCalculateContext context) throws Exception {
		super.beforeCalculate(context);

		UsageStatsCleaner cleaner = context.getStatsCleaner();
		if(cleaner != null) {
			cleaner.clear(context);
		}

	}

	@Override
	protected void afterCalculate(UsageStatsCalculateContext context) throws Exception {
		super.afterCalculate(context);

		UsageStatsWriter writer = context.getStatsWriter();
		if(writer != null) {
			List<Map<String,Object>> result = context.getCalculateResult();
			log.info(String.format("准备写入统计数据,size=%s",result.size()));
			writer.write(context,result);
		}
	}

	@Override
	protected void calculateCore(UsageStatsCalculateContext context) throws Exception {
		List<Map<String,Object>> result;
		boolean isQueryParamsContext = context instanceof UsageStatsQueryParamsCalculateContext;
		if(isQueryParamsContext) {
			result = queryParamsCalculateHelper.calculate((UsageStatsQueryParamsCalculateContext)context);
		} else {
			result = generalCalculateHelper.calculate(context);
		}
		context.setCalculateResult(result);
	}

	/////////////////////////////////////// 通用计算助手 ////////////////////
	private class GroupByTenantAPPAndDateCalculateHelper {

		/**
		 * Builds SELECT fields FROM the details table WHERE time condition GROUP BY fields. All
		 * bind parameters come from the WHERE part, so their order follows its placeholders.
		 */
		private DWSqlInfo parseSQL(UsageStatsCalculateContext context) throws Exception {
			TimePeriod timePeriod = context.getTimePeriod();
			List<Object> sqlParameters = new ArrayList<>();
			List<String> selectFields = parseSelectFields(context);
			StandardStatsTableInfo statsTableInfo = (StandardStatsTableInfo)context.getData(KEY_STATS_TABLE_INFO);
			StandardDetailsTableInfo detailsTableInfo = (StandardDetailsTableInfo)context.getData(KEY_DETAILS_TABLE_INFO);
			String tableName = detailsTableInfo.getName(context.getArea());
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT ").append(String.join(",",selectFields))
					.append(" FROM ")
					.append(tableName)
					.append(" WHERE ");
			DWSqlInfo whereConditionSqlInfo = parseWhereCondition(context);
			sqlBuilder.append(whereConditionSqlInfo.getSql());
			sqlParameters.addAll(whereConditionSqlInfo.getParametersAsList());

			List<String> groupByFields = parseGroupByFields(statsTableInfo,detailsTableInfo);
			sqlBuilder.append(" GROUP BY ").append(String.join(",",groupByFields));
			return new DWSqlInfo(sqlBuilder.toString(),sqlParameters);
		}

		/**
		 * Runs the built SQL, logs the indicator id, the SQL, the parameters and the row count,
		 * and may add a zero-count row when nothing matched.
		 */
		public List<Map<String,Object>> calculate(UsageStatsCalculateContext context) throws Exception {

			DWSqlInfo sqlInfo = parseSQL(context);


			// Tenant handling and management fields are switched off for this select, so the query
			// runs as built, across the whole details table.
			DWDataSetOperationOption option = new DWDataSetOperationOption();
			option.setTenantEnabled(false);
			option.setManagementFieldEnabled(false);
			String sql = sqlInfo.getSql();
			List<Object> sqlParameters = sqlInfo.getParametersAsList();
			List<Map<String, Object>> result = dao.select(option,sql,sqlParameters.toArray());

			log.info(String.format("Calculator Info - indicator id = %s - sql = %s - parameters = %s - 【result.size = %s】",
					context.getIndicator().getId(),sqlInfo.getSql(),sqlParameters,result.size()));

			// When nothing matched and the context asks for it, one row with empty keys and a zero
			// amount is returned instead of an empty list, so a zero result still gets recorded.
			if(result.size() == 0 && context.isCreateZeroCountRowIfEmpty()) {
				TimePeriod timePeriod = context.getTimePeriod();
				StandardStatsTableInfo statsTableInfo = (StandardStatsTableInfo)context.getData(KEY_STATS_TABLE_INFO);
				StandardDetailsTableInfo detailsTableInfo = (StandardDetailsTableInfo)context.getData(KEY_DETAILS_TABLE_INFO);
				result.add(parseZeroCountUsageRow(timePeriod,statsTableInfo,detailsTableInfo));
			}
			return result;
		}

		/**
		 * The order of the select fields is: ISV tenant, app id, day, group columns, amount
		 * aggregate, and an optional details count. Each is aliased to the stats table's column
		 * name, so result maps are keyed by stats columns.
		 */
		private List<String> parseSelectFields(UsageStatsCalculateContext context) {
			TimePeriod timePeriod = context.getTimePeriod();
			StandardStatsTableInfo statsTableInfo = (StandardStatsTableInfo)context.getData(KEY_STATS_TABLE_INFO);
			StandardDetailsTableInfo detailsTableInfo = (StandardDetailsTableInfo)context.getData(KEY_DETAILS_TABLE_INFO);

			List<String> selectFields = new ArrayList<>();

			if(detailsTableInfo.hasISVTenantIdColumn()) {
				selectFields.add(detailsTableInfo.getISVTenantIdColumnName()
						+ " as " + statsTableInfo.getIsvTenantIdColumnName());
			}

			// A details table with no app column still yields the stats app column, filled with an
			// empty literal, so every result row has that key.
			if(detailsTableInfo.hasAppIdColumn()) {
				selectFields.add(detailsTableInfo.getAppIdColumnName()
						+ " as " + statsTableInfo.getAppIdColumnName());
			} else {
				selectFields.add("\"\"" + " as " + statsTableInfo.getAppIdColumnName());
			}

			// Only year-month and date periods add a day column, formatted as eight-digit
			// year-month-day text under the stats usage-date alias that the GROUP BY also uses.
			if(timePeriod instanceof YearMonthTimePeriod || timePeriod instanceof DateTimePeriod) {
				selectFields.add("date_format("+detailsTableInfo.getUsageDateTimeColumnName()+", '%Y%m%d') as " + statsTableInfo.getUsageDateColumnName());
			}

			for(FieldInfo fieldInfo : detailsTableInfo.getGroupColumns()) {
				selectFields.add(fieldInfo.getSelectFieldName());
			}

            // The aggregate depends on the table. Row-per-usage tables count rows with SUM(1),
            // DC_STORAGE takes the MAX of the amount column, and every other table gets a format
            // chosen by UsageDataUtils from the indicator and the period.
            if(detailsTableInfo.isUsageAmountPerRow()) {
                selectFields.add(String.format(FORMAT_SELECT_FUNCTION_SUM_1, statsTableInfo.getUsageAmountColumnName()));
            } else if(UsageType.DC_STORAGE == context.getIndicator().getType()){
                selectFields.add(String.format(FORMAT_SELECT_FUNCTION_MAX_FIELD,
                        detailsTableInfo.getUsageAmountColumnName(),
                        statsTableInfo.getUsageAmountColumnName()
                        ));
            } else {
                String aggregateFunctionFormat = UsageDataUtils.getSelectAggregateFunctionFormat(context.getIndicator(),
                        timePeriod);
                selectFields.add(String.format(aggregateFunctionFormat,
                        detailsTableInfo.getUsageAmountColumnName(),
                        statsTableInfo.getUsageAmountColumnName()
                ));
            }

			// The details count is always a row count, whatever aggregate the amount uses.
			if(statsTableInfo.hasDetailsCountColumn()) {
				selectFields.add(String.format(FORMAT_SELECT_FUNCTION_SUM_1,statsTableInfo.getDetailsCountColumnName()));
			}

			return selectFields;
		}

		/**
		 * Builds the time filter and, for STORAGE indicators, narrows it to the latest hour
		 * present within the period. Date parameters are turned into strings before the SQL is
		 * assembled.
		 */
		private DWSqlInfo parseWhereCondition(UsageStatsCalculateContext context) throws Exception {
			TimePeriod timePeriod = context.getTimePeriod();
			StandardStatsTableInfo statsTableInfo = (StandardStatsTableInfo)context.getData(KEY_STATS_TABLE_INFO);
			StandardDetailsTableInfo detailsTableInfo = (StandardDetailsTableInfo)context.getData(KEY_DETAILS_TABLE_INFO);
			DWSqlInfo timePeriodSqlInfo  = null;

			// An unpartitioned details table with a usage-date column is filtered by date string
			// on the stats usage-date column name; otherwise the filter is a datetime condition on
			// the usage-datetime column.
			boolean partitioned = detailsTableInfo.isPartitioned(context.getArea());
			if(detailsTableInfo.hasUsageDateColumn() && !partitioned) {
				timePeriodSqlInfo = timePeriod.parseDateStringCondition(statsTableInfo.getUsageDateColumnName());
			} else {
				timePeriodSqlInfo = timePeriod.parseDateCondition(detailsTableInfo.getUsageDateTimeColumnName());
			}


			//将日期类型的参数转为字符串
			for (int i = 0; i < timePeriodSqlInfo.getParametersAsList().size(); i++) {
				// Each Date parameter is replaced in place with text from the shared sdf2
				// formatter; parameters that are not dates stay as they are.
				Object parameter = timePeriodSqlInfo.getParametersAsList().get(i);
				if (parameter instanceof Date) {
					timePeriodSqlInfo.getParametersAsList().set(i, DWESPDAPLogFileService.sdf2.format(parameter));
				}
			}

			// Storage rows are snapshots, so only rows whose hour-precision timestamp equals the
			// latest one in the period are kept, and summing them gives one snapshot rather than a
			// sum over many.
			if(context.getIndicator().getType() == UsageType.STORAGE) {
				String createTimeColumn = detailsTableInfo.getUsageDateTimeColumnName();
				String queryCreateTimeColumn = "DATE_FORMAT("+createTimeColumn+",'%Y%m%d%H')";
				String sql = String.format("%s = (SELECT MAX(%s) AS %s\n" +
								"  FROM %s \n" +
								"  WHERE %s)",
						queryCreateTimeColumn,
						queryCreateTimeColumn,
						createTimeColumn,
						detailsTableInfo.getName(context.getArea()),
						timePeriodSqlInfo.getSql());
				//外部与子查询使用相同的日期筛选条件，只取区间内最晚时间点(精确到小时)的数据
				String andSQL = String.format("%s AND %s",timePeriodSqlInfo.getSql(),sql);

				// The time condition text now appears twice, once outside and once in the
				// subquery, so its parameters are appended again in the same order. Example:
				// parameters [a, b] become [a, b, a, b].
				timePeriodSqlInfo.getParametersAsList().addAll(timePeriodSqlInfo.getParametersAsList());
				timePeriodSqlInfo.setSqlAndParameters(andSQL,timePeriodSqlInfo.getParametersAsList());
			}


			return timePeriodSqlInfo;
		}

		/**
		 * Mirrors the keys that parseSelectFields produces: empty strings for tenant, app, date
		 * and group aliases, and BigDecimal zero for the amount and the optional details count.
		 */
		private Map<String,Object> parseZeroCountUsageRow(TimePeriod queryTimePeriod,
														  StandardStatsTableInfo statsTableInfo,
														  StandardDetailsTableInfo detailsTableInfo) {
			Map<String,Object> zeroCountRow = new HashMap<>();
			if(detailsTableInfo.hasISVTenantIdColumn()) {
				zeroCountRow.put(statsTableInfo.getIsvTenantIdColumnName(),"");
			}

			zeroCountRow.put(statsTableInfo.getAppIdColumnName(),"");
			zeroCountRow.put(statsTableInfo.getUsageDateColumnName(),"");
			for(FieldInfo fieldInfo : detailsTableInfo.getGroupColumns()) {
				zeroCountRow.put(fieldInfo.getAliasNameForStatsTable(),"");
			}

			zeroCountRow.put(statsTableInfo.getUsageAmountColumnName(),new BigDecimal(0));


			if(statsTableInfo.hasDetailsCountColumn()) {
				zeroCountRow.put(statsTableInfo.getDetailsCountColumnName(),new BigDecimal(0));
			}
			return zeroCountRow;
		}

		/**
		 * Groups by ISV tenant and app id when present, then by the group columns, then by the
		 * stats usage-date alias. FunctionFieldInfo columns are grouped by their alias, because
		 * their select expression is computed rather than a plain column.
		 */
		private List<String> parseGroupByFields(StandardStatsTableInfo statsTableInfo,
										   StandardDetailsTableInfo detailsTableInfo) {
			List<String> groupByFields = new ArrayList<>();
			if(detailsTableInfo.hasISVTenantIdColumn()) {
				groupByFields.add(detailsTableInfo.getISVTenantIdColumnName());
			}
			if(detailsTableInfo.hasAppIdColumn()) {
				groupByFields.add(detailsTableInfo.getAppIdColumnName());
			}

			for(FieldInfo groupInfo : detailsTableInfo.getGroupColumns()) {
				if(groupInfo instanceof FunctionFieldInfo) {
					groupByFields.add(groupInfo.getAliasNameForStatsTable());
				} else {
					groupByFields.add(groupInfo.getName());
				}
			}
			// The date alias is always appended, even when the period added no day select field.
			groupByFields.add(statsTableInfo.getUsageDateColumnName());

			return groupByFields;
		}
	}

	//////////////////////////////////////////// 查詢條件計算助手 //////////////////////////////
	private class UsageStatsQueryParamsCalculateHelper {

		/**
		 * Runs the query first, and only afterwards rejects any time period that is not a
		 * DateTimePeriod, so the DAO select has already happened when that exception is thrown.
		 */
		public List<Map<String,Object>> calculate(UsageStatsQueryParamsCalculateContext context) throws Exception {
			DWDataSetOperationOption option = new DWDataSetOperationOption();
			option.setTenantEnabled(false);
			option.setManagementFieldEnabled(false);

			DWSqlInfo sqlInfo = parseSQL(context);
			String sql = sqlInfo.getSql();
			Object[] parameters = sqlInfo.getParameters();
			// Uses the same option settings as the general helper: no tenant filtering and no
			// management fields.
			List<Map<String, Object>> result = dao.select(option,sql,parameters);

			log.info(String.format("Calculator Info - indicator id = %s - sql = %s - parameters = %s",
					context.getIndicator().getId(),sql,sqlInfo.getParametersAsList()));

			TimePeriod timePeriod = context.getQueryParams().getTimePeriod();
            if(!(timePeriod instanceof DateTimePeriod)) {
                throw new DWRuntimeException("UsageStatsQueryParamsCalculateHelper does not support this time period="+timePeriod.getName());
            }

			// The zero row has the same shape as the general helper's zero row, built from the
			// stats and details table info.
			if(result.size() == 0 && context.isCreateZeroCountRowIfEmpty()) {
				StandardStatsTableInfo statsTableInfo = (StandardStatsTableInfo)context.getData(KEY_STATS_TABLE_INFO);
				StandardDetailsTableInfo detailsTableInfo = (StandardDetailsTableInfo)context.getData(KEY_DETAILS_TABLE_INFO);
				result.add(parseZeroCountUsageRow(timePeriod,statsTableInfo,detailsTableInfo));
			}
			return result;
		}

		/**
		 * Unlike the general helper, the GROUP BY clause is left out entirely when there are no
		 * group fields, which gives a single aggregate row over the whole filter.
		 */
		public DWSqlInfo parseSQL(UsageStatsQueryParamsCalculateContext context) throws Exception {
			List<Object> sqlParameters = new ArrayList<>();
			StandardDetailsTableInfo detailsTableInfo = (StandardDetailsTableInfo)context.getData(KEY_DETAILS_TABLE_INFO);
			List<String> selectFields = parseSelectFields(context);
			String tableName = detailsTableInfo.getName(context.getArea());
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT ").append(String.join(",",selectFields))
					.append(" FROM ")
					.append(tableName)
					.append(" WHERE ");
			DWSqlInfo whereConditionSqlInfo = parseWhereCondition(context);
			sqlBuilder.append(whereConditionSqlInfo.getSql());
			sqlParameters.addAll(whereConditionSqlInfo.getParametersAsList());

			List<String> groupByFields = parseGroupByFields(context);
			if(groupByFields.size() > 0) {
				sqlBuilder.append(" GROUP BY ").append(String.join(",",groupByFields));
			}
			return new DWSqlInfo(sqlBuilder.toString(),sqlParameters);
		}

		/**
		 * Overview mode selects only time-group fields, the amount, the details count and any
		 * extra fields; all tenant and app columns are left out.
		 */
		private List<String> parseSelectFields(UsageStatsQueryParamsCalculateContext context) {
			StandardStatsTableInfo statsTableInfo = (StandardStatsTableInfo)context.getData(KEY_STATS_TABLE_INFO);
			StandardDetailsTableInfo detailsTableInfo = (StandardDetailsTableInfo)context.getData(KEY_DETAILS_TABLE_INFO);
			UsageStatsQueryParams queryParams = context.getQueryParams();

			List<String> selectFields = new ArrayList<>();
			if(!queryParams.isOverviewQueryMode()) {
				/*
				 * 由DETAIL TABLE取得TENANT ID的時候回傳TENANT ID，
				 * 其他狀況則需回傳空字串，如此在STATS TABLE中才能存放TENANT ID
				 * */
				if(detailsTableInfo.hasISVTenantIdColumn()) {
					selectFields.add(detailsTableInfo.getISVTenantIdColumnName()
							+ " as " + statsTableInfo.getIsvTenantIdColumnName());
				} else {
					selectFields.add("\"\"" + " as " + statsTableInfo.getIsvTenantIdColumnName());
				}
			}


			if(!queryParams.isOverviewQueryMode()) {

				// App id, resource-owner app id and call-tenant id are selected only when
				// requested as group fields. A column missing from the table gives an empty
				// literal under the fixed alias, so result keys stay stable.
				if(UsageDataUtils.hasSpecificTypeGroup(queryParams, StatsColumnType.AppId)) {
					if(detailsTableInfo.hasAppIdColumn()) {
						selectFields.add(detailsTableInfo.getAppIdColumnName()
								+ " as " + statsTableInfo.getAppIdColumnName());
					} else {
						selectFields.add("\"\"" + " as " + statsTableInfo.getAppIdColumnName());
					}
				}


				// Whether the column exists is checked on the stats table, but the selected source
				// column comes from the details table's resource-owner field.
				if(UsageDataUtils.hasSpecificTypeGroup(queryParams,StatsColumnType.ResourceOwnerAppId)) {
					String selectResourceOwnerAppIdFieldFormat = "%s"+" as "+ StandardStatsTableInfo.COLUMN_NAME_RESOURCE_OWNER_APP_ID;
					if(statsTableInfo.hasResourceOwnerAppIdColumn()) {
						selectFields.add(String.format(selectResourceOwnerAppIdFieldFormat,detailsTableInfo.getResourceOwnerAppIdColumn().getName()));
					} else {
						selectFields.add(String.format(selectResourceOwnerAppIdFieldFormat,"\"\""));
					}
				}

				if(UsageDataUtils.hasSpecificTypeGroup(queryParams, StatsColumnType.CallTenantId)) {
					String selectCallTenantIdIdFieldFormat = "%s"+" as "+StandardStatsTableInfo.COLUMN_NAME_CALL_TENANT_ID;
					if(statsTableInfo.hasCallTenantIdColumn()) {
						selectFields.add(String.format(selectCallTenantIdIdFieldFormat,detailsTableInfo.getCallTenantIdColumn().getName()));
					} else {
						selectFields.add(String.format(selectCallTenantIdIdFieldFormat,"\"\""));
					}
				}
			}




			// A time group adds two fields built by TimeGroupUtils from the usage-datetime column;
			// with no period or no group, no time field is selected.
			TimePeriod queryTimePeriod = queryParams.getTimePeriod();
			if(queryTimePeriod != null) {
				TimeGroup timeGroup = queryTimePeriod.getGroup();
				if(timeGroup != null) {
					selectFields.add(TimeGroupUtils.parseSelectField(timeGroup,
							detailsTableInfo.getUsageDateTimeColumnName()));
					selectFields.add(TimeGroupUtils.parseSimpleValueSelectField(timeGroup,
							detailsTableInfo.getUsageDateTimeColumnName()));
				}
			}

            // Same amount rule as the general helper, except that DC_STORAGE gets no MAX special
            // case here and goes through UsageDataUtils with the query period.
            if(detailsTableInfo.isUsageAmountPerRow()) {
                selectFields.add(String.format(FORMAT_SELECT_FUNCTION_SUM_1, statsTableInfo.getUsageAmountColumnName()));
            } else {
                String aggregateFunctionFormat = UsageDataUtils.getSelectAggregateFunctionFormat(context.getIndicator(),
                        queryTimePeriod);
                selectFields.add(String.format(aggregateFunctionFormat,
                        detailsTableInfo.getUsageAmountColumnName(),
                        statsTableInfo.getUsageAmountColumnName()
                ));
            }

			if(statsTableInfo.hasDetailsCountColumn()) {
				selectFields.add(String.format(FORMAT_SELECT_FUNCTION_SUM_1,statsTableInfo.getDetailsCountColumnName()));
			}

			// Extra select fields supplied by the context are appended last, after the aggregates.
			List<FieldInfo> extraSelectInfo = context.getExtraSelectInfo();
			if(extraSelectInfo != null) {
				extraSelectInfo.forEach(
						(ef) -> selectFields.add(ef.getSelectFieldName())
				);
			}

			return selectFields;
		}

		/**
		 * AND-joins the time filter, the column-type conditions and the category filter, in that
		 * order. Parameters are collected in the same order so they line up with the placeholders.
		 */
		private DWSqlInfo parseWhereCondition(UsageStatsQueryParamsCalculateContext context) throws Exception {
			StandardStatsTableInfo statsTableInfo = (StandardStatsTableInfo)context.getData(KEY_STATS_TABLE_INFO);
			StandardDetailsTableInfo detailsTableInfo = (StandardDetailsTableInfo)context.getData(KEY_DETAILS_TABLE_INFO);
			UsageStatsQueryParams queryParams = context.getQueryParams();
			TimePeriod timePeriod = queryParams.getTimePeriod();

			StringBuilder sql = new StringBuilder();
			List<Object> parameters = new ArrayList<>();
			DWSqlInfo timePeriodSqlInfo = null;
			List<DWSqlInfo> sqlInfoList = new ArrayList<>();

			// The choice between a date-string and a datetime filter follows the same partition
			// and usage-date-column rule as the general helper.
			boolean partitioned = detailsTableInfo.isPartitioned(context.getArea());
			if(detailsTableInfo.hasUsageDateColumn() && !partitioned) {
				timePeriodSqlInfo = timePeriod.parseDateStringCondition(statsTableInfo.getUsageDateColumnName());
			} else {
				timePeriodSqlInfo = timePeriod.parseDateCondition(detailsTableInfo.getUsageDateTimeColumnName());
			}

			boolean isStorageType = (boolean)context.getData(KEY_IS_STORAGE_TYPE);
			// The latest-hour restriction applies to both storage types, but only when there is no
			// time group; grouped queries keep every hour so that each group gets its own values.
			if (isStorageType && timePeriod.getGroup() == null) {
				String createTimeColumn = detailsTableInfo.getUsageDateTimeColumnName();
				String queryCreateTimeColumn = "DATE_FORMAT("+createTimeColumn+",'%Y%m%d%H')";
				String maxCreateTimeSql = String.format("%s = (SELECT MAX(%s) AS %s\n" +
								"  FROM %s \n" +
								"  WHERE %s)",
						queryCreateTimeColumn,
						queryCreateTimeColumn,
						createTimeColumn,
						detailsTableInfo.getName(context.getArea()),
						timePeriodSqlInfo.getSql());
				String andSQL = String.format("%s AND %s",timePeriodSqlInfo.getSql(),maxCreateTimeSql);

				// As in the general helper, the time parameters are appended once more to match
				// the repeated condition inside the subquery.
				timePeriodSqlInfo.getParametersAsList().addAll(timePeriodSqlInfo.getParametersAsList());
				timePeriodSqlInfo.setSqlAndParameters(andSQL,timePeriodSqlInfo.getParametersAsList());
			}

			sqlInfoList.add(timePeriodSqlInfo);

			DWSqlInfo statsColumnConditionSqlInfo = parseQueryColumnTypeCondition(context);
			if(statsColumnConditionSqlInfo != null) {
				sqlInfoList.add(statsColumnConditionSqlInfo);
			}

			// A stats table with a category needs a matching details field; a missing mapping
			// throws, naming the stats table and the category column.
			if(statsTableInfo.hasCategory()) {
				FieldInfo mappingInfo = detailsTableInfo.getCategoryMappingFieldInfo(statsTableInfo.getCategoryColumnName());
				if(mappingInfo == null) {
					throw new DWRuntimeException(String.format("Can not find statsTableInfo(%s) category column(%s) in detailsTableInfo!",
							statsTableInfo.getName(context.getArea()),
							statsTableInfo.getCategoryColumnName()));
                }

				DWSqlInfo categoryCondition = DaoUtils.createFieldCondition(mappingInfo.getName(),
						statsTableInfo.getCategoryValues());
				sqlInfoList.add(categoryCondition);
			}

			// Example: a time filter with sql T and a category filter with sql C give "T AND C",
			// with T's parameters first.
			for(int i=0; i<sqlInfoList.size(); i++) {
				DWSqlInfo sqlInfo = sqlInfoList.get(i);
				if(i!=0) {
					sql.append(" AND ");
				}
				sql.append(sqlInfoList.get(i).getSql());
				parameters.addAll(sqlInfo.getParametersAsList());
			}
			// An empty combined condition yields null rather than a DWSqlInfo with empty SQL.
			if(sql.length() <= 0) {
				return null;
			}
			return new DWSqlInfo(sql.toString(),parameters);
		}

		/**
		 * Translates stats column-type conditions into details-table column conditions, AND-joined
		 * and rendered by the DAO's SQL dialect. Returns null when no conditions are given.
		 */
		private DWSqlInfo parseQueryColumnTypeCondition(UsageStatsQueryParamsCalculateContext context) throws Exception {
			StandardDetailsTableInfo detailsTableInfo = (StandardDetailsTableInfo)context.getData(KEY_DETAILS_TABLE_INFO);
			UsageStatsQueryParams queryParams = context.getQueryParams();
			List<DWQueryStatsColumnType> conditionItemList = queryParams.getColumnTypeConditions();
			if(conditionItemList == null || conditionItemList.size() == 0) {
				return null;
			}
			DWQueryCondition queryCondition = new DWQueryCondition().ANDJoin();
			for(DWQueryStatsColumnType condition : conditionItemList) {
				// Types that map to a details column are used directly. Tenant and app ids without
				// a column are rewritten to the other column, and any other unmapped type adds
				// nothing.
				String columnName = detailsTableInfo.getColumnName(condition.getType());
				if(columnName != null) {
					queryCondition.addFieldInfo(columnName,condition.getOperator(),condition.getValues().toArray());
				} else {
					/*
						需要查詢TENANT或APP，但是DETAILS表無提供TENANT/APP欄位時的特殊處理，
						需將這類查詢條件轉為將DETAILS表中可以對應TENANT/APP欄位去做查詢
					*/
					if(condition.getType() == StatsColumnType.TenantId) {
						// The rewrite only handles a single tenant id; more than one value throws.
						if(condition.getValues().size() > 1) {
							throw new DWRuntimeException("Not support query two tenant ids!");
						}
						String tenantId = (String)condition.getValues().get(0);
						Set<String> appIds = isvInfoProvider.getAppIdList(tenantId);
						// A tenant with no apps gets a single synthetic value built from its id,
						// so the IN list is never empty. Example: tenant t1 gives t1_hasNoAnyAPP!.
						if(appIds.size() == 0) {
							appIds = Collections.singleton(String.format("%s_hasNoAnyAPP!",tenantId));
						}

						queryCondition.addFieldInfo(detailsTableInfo.getColumnName(StatsColumnType.AppId),
								DWQueryValueOperator.In,appIds.toArray());
					} else if(condition.getType() == StatsColumnType.AppId) {
						if(condition.getValues().size() > 1) {
							throw new DWRuntimeException("Not support query two app ids!");
						}
						String appId = (String)condition.getValues().get(0);
						// The app's owning tenant is looked up and matched for equality on the
						// details tenant column; only one app id is accepted.
						String tenantId = isvInfoProvider.getAppInfo(appId).getTenantId();
						queryCondition.addEqualInfo(detailsTableInfo.getColumnName(StatsColumnType.TenantId),tenantId);
					}
				}
			}
			DWSQLDialect dialect = dao.getDialect();
			DWSqlInfo sqlInfo = dialect.parse(queryCondition);
			return sqlInfo;
		}

		/**
		 * Same zero-row shape as the general helper: empty keys and BigDecimal zero amounts.
		 */
		private Map<String,Object> parseZeroCountUsageRow(TimePeriod queryTimePeriod,
														  StandardStatsTableInfo statsTableInfo,
														  StandardDetailsTableInfo detailsTableInfo) {
			Map<String,Object> zeroCountRow = new HashMap<>();
			if(detailsTableInfo.hasISVTenantIdColumn()) {
				zeroCountRow.put(statsTableInfo.getIsvTenantIdColumnName(),"");
			}

			zeroCountRow.put(statsTableInfo.getAppIdColumnName(),"");
			zeroCountRow.put(statsTableInfo.getUsageDateColumnName(),"");
			for(FieldInfo fieldInfo : detailsTableInfo.getGroupColumns()) {
				zeroCountRow.put(fieldInfo.getAliasNameForStatsTable(),"");
			}

			zeroCountRow.put(statsTableInfo.getUsageAmountColumnName(),new BigDecimal(0));

			if(statsTableInfo.hasDetailsCountColumn()) {
				zeroCountRow.put(statsTableInfo.getDetailsCountColumnName(),new BigDecimal(0));
			}
			return zeroCountRow;
		}

		/**
		 * Builds the GROUP BY list: ISV tenant outside overview mode, then the requested group
		 * types mapped to details columns, then timeGroupValue when the period has a time group.
		 */
		private List<String> parseGroupByFields(UsageStatsQueryParamsCalculateContext context) {
			StandardStatsTableInfo statsTableInfo = (StandardStatsTableInfo)context.getData(KEY_STATS_TABLE_INFO);
			StandardDetailsTableInfo detailsTableInfo = (StandardDetailsTableInfo)context.getData(KEY_DETAILS_TABLE_INFO);
			UsageStatsQueryParams queryParams = context.getQueryParams();
			List<String> groupByFields = new ArrayList<>();
			if(!queryParams.isOverviewQueryMode() && detailsTableInfo.hasISVTenantIdColumn()) {
				groupByFields.add(detailsTableInfo.getISVTenantIdColumnName());
			}

			Set<StatsColumnType> groupTypes = queryParams.getGroupFields();
			if(groupTypes != null) {
				for (StatsColumnType columnType : groupTypes) {

					// Tenant grouping is skipped here because the isv tenant column is already
					// grouped above outside overview mode.
					if(columnType == StatsColumnType.TenantId) {
						continue;
					}

					// A requested type with no details column is dropped unless it is AppId, which
					// falls back to the tenant column and throws if that is also missing.
					String realColumn = detailsTableInfo.getColumnName(columnType);
					if(realColumn != null) {
						groupByFields.add(realColumn);
					} else {
						/*
							分類群組時若分類欄位為APP，但是DETAILS表格中無APP欄位的解決方案
							使用可以對應TENANT_ID欄位的值作為群組依據
						*/
						if(columnType == StatsColumnType.AppId) {
							realColumn = detailsTableInfo.getColumnName(StatsColumnType.TenantId);
							if(realColumn == null) {
								throw new DWRuntimeException(String.format(
										"This indicator(%s) has no column type AppId and TenantId!",
										context.getIndicator().getId()));
							}
							groupByFields.add(realColumn);
						}
					}
				}

			}

			// The overview check runs after the loop, so the error message lists whatever fields
			// were collected before it.
			if(queryParams.isOverviewQueryMode() && groupTypes != null && groupTypes.size() > 0) {
				throw new DWRuntimeException(String.format("Overview query mode is not allow set group fields(%s)",
						groupByFields));
			}

			TimePeriod timePeriod = queryParams.getTimePeriod();
			if(timePeriod != null) {
				TimeGroup timeGroup = timePeriod.getGroup();
				if(timeGroup != null) {
					// This name has to match an alias produced by the TimeGroupUtils select
					// fields, because it is written into the GROUP BY as a plain name.
					groupByFields.add("timeGroupValue");
				}
			}
			return groupByFields;
		}
	}
}
