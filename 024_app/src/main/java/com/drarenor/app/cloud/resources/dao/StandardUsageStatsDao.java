/*
 * Builds and runs SQL that aggregates standard usage stats tables, and writes computed stats rows
 * back to them. query and parseForUnionAll both go through parseSQL. parseSQL resolves the GROUP
 * BY columns and the SELECT list from the same request flags: overview mode, time group, explicit
 * group fields, category and extra select fields. It then joins the time, column-type and category
 * conditions into one WHERE clause with positional parameters. Registered table names decide which
 * tables accept takes. Names flagged as storage type aggregate the amount with MAX instead of SUM.
 * write fills missing id columns with empty strings before inserting, and every database call runs
 * with tenant handling disabled.
 */
package com.drarenor.app.cloud.resources.dao;

import com.drarenor.app.cloud.resources.indicator.calculator.UsageStatsCalculateContext;
import com.drarenor.app.cloud.resources.indicator.pojo.FieldInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardDetailsTableInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardStatsTableInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StatsColumnType;
import com.drarenor.app.cloud.resources.indicator.pojo.StatsTableInfo;
import com.drarenor.app.cloud.resources.service.pojo.UsageStatsQueryParams;
import com.drarenor.app.cloud.resources.service.time.TimeGroup;
import com.drarenor.app.cloud.resources.service.time.TimeGroupUtils;
import com.drarenor.app.cloud.resources.service.time.TimePeriod;
import com.drarenor.app.cloud.resources.service.utils.UsageDataUtils;
import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWQueryCondition;
import com.drarenor.app.dao.DWSqlInfo;
import com.drarenor.app.dao.dialect.DWSQLDialect;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.DWDataTableBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class StandardUsageStatsDao implements UsageStatsDao {
    private static final Log log = LogFactory.getLog(StandardUsageStatsDao.class);

    @Autowired
    private DWDao dao;

    /**
     * Names that accept compares against, ignoring case.
     */
    private List<String> acceptableNames = new ArrayList<>();

    /**
     * Subset of the registered names whose amount is aggregated with MAX; isStorageType matches
     * these exactly, with case.
     */
    private Set<String> storageTypeTableNames = new HashSet<>();

    public void addAcceptableName(String acceptableName) {
        this.addAcceptableName(acceptableName, false);
    }

    /**
     * Adds the name to both sets when isStorageType is true, so a storage table is also accepted.
     */
    public void addAcceptableName(String acceptableName, boolean isStorageType) {
        this.acceptableNames.add(acceptableName);
        if (isStorageType) {
            this.storageTypeTableNames.add(acceptableName);
        }
    }

    @Override
    public boolean accept(StatsTableInfo tableInfo) {
        if (!(tableInfo instanceof StandardStatsTableInfo)) {
            return false;
        }

        // The name is resolved with a null area, so matching uses the area-independent name.
        String tableName = tableInfo.getName(null);
        return this.acceptableNames.stream().anyMatch(tableName::equalsIgnoreCase);
    }

    public boolean isStorageType(StatsTableInfo tableInfo) {
        String tableName = tableInfo.getName(null);
        return this.storageTypeTableNames.contains(tableName);
    }

    @Override
    public List<Map<String, Object>> query(UsageStatsQueryParams queryParams, StatsTableInfo tableInfo) throws Exception {
        // No extra select fields are passed, so the SELECT list holds only the standard columns.
        DWSqlInfo sqlInfo = this.parseSQL(queryParams, tableInfo, null);

        log.info("query查询sql：" + sqlInfo.getSql());

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        // Tenant handling is off; any tenant restriction must come from the generated conditions.
        option.setTenantEnabled(false);
        List<Map<String, Object>> result = this.dao.select(option, sqlInfo.getSql(), sqlInfo.getParameters());
        return result;
    }

    /**
     * Produces SELECT ... FROM table [WHERE ...] [GROUP BY ...] with parameters in placeholder
     * order. The cast requires a StandardStatsTableInfo, which accept guarantees.
     */
    private DWSqlInfo parseSQL(UsageStatsQueryParams queryParams, StatsTableInfo tableInfo, List<FieldInfo> extraSelectInfo) throws Exception {
        StandardStatsTableInfo standardTableInfo = (StandardStatsTableInfo) tableInfo;
        List<Object> sqlParameters = new ArrayList<>();

        // Group fields are worked out before the SELECT list, and overview mode with explicit
        // groups throws here before any SQL is built.
        List<String> groupByFields = this.parseGroupByFields(queryParams, standardTableInfo, extraSelectInfo);

        //选择字段部分
        ParseSQLContext parseSQLContext = new ParseSQLContext();
        parseSQLContext.queryParams = queryParams;
        parseSQLContext.statsTableInfo = standardTableInfo;
        parseSQLContext.extraSelectInfo = extraSelectInfo;
        List<String> selectFields = this.parseSelectFields(parseSQLContext);

        // The table name depends on the request area, unlike the area-free name used by accept.
        String tableName = tableInfo.getName(queryParams.getArea());
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ").append(String.join(",", selectFields)).append(" FROM ").append(tableName);

        //where条件部分
        DWSqlInfo conditionSqlInfo = this.parseWhereCondition(groupByFields, queryParams, standardTableInfo);
        // A null condition means no filter at all, so the WHERE keyword is left out.
        if (conditionSqlInfo != null) {
            sql.append(" WHERE ").append(conditionSqlInfo.getSql());
            sqlParameters.addAll(conditionSqlInfo.getParametersAsList());
        }

        //group by部分
        if (groupByFields.size() > 0) {
            // For example, in overview mode with no time period on a category table, this yields
            // GROUP BY category, and the SELECT list holds the category and SUM of the amount.
            sql.append(" GROUP BY ").append(String.join(",", groupByFields));
        }

        DWSqlInfo sqlInfo = new DWSqlInfo(sql.toString(), sqlParameters);

        //支持debug打印
        if (queryParams.getDebugOption() != null && Boolean.parseBoolean((String)queryParams.getDebugOption().get("enabled"))) {
            // Logging happens only when the debug option's "enabled" entry parses as true; the
            // option value is cast to String, so a non-String value would throw.
            log.info("StandardUsageStatsDao, debug mode, SQL info: " + System.lineSeparator());
            log.info(">>> Preparing: " + sqlInfo.getSql() + System.lineSeparator());
            log.info(">>> Parameters: " + sqlInfo.getParametersAsList());
        }

        return sqlInfo;
    }

    /**
     * Joins the available conditions with AND in a fixed order: time range, column-type
     * conditions, category. It returns null when none apply. For example, parts "a=?" with [1] and
     * "b IN (?,?)" with [2,3] give "a=? AND b IN (?,?)" with [1,2,3].
     */
    private DWSqlInfo parseWhereCondition(List<String> groupByFields, UsageStatsQueryParams queryParams, StandardStatsTableInfo tableInfo) throws Exception {
        TimePeriod timePeriod = queryParams.getTimePeriod();

        StringBuilder sql = new StringBuilder();
        List<Object> parameters = new ArrayList<>();
        List<DWSqlInfo> sqlInfoList = new ArrayList<>();

        //时间范围条件
        DWSqlInfo timePeriodSqlInfo = null;
        if (timePeriod != null) {
            // The time period builds its own condition on the usage date column, which is a
            // date-string column here rather than the date-time column used by the details table.
            timePeriodSqlInfo = timePeriod.parseDateStringCondition(tableInfo.getUsageDateColumnName());
            sqlInfoList.add(timePeriodSqlInfo);
        }

        // 默认动态的无统计列的基本统计指标列查询条件
        DWSqlInfo statsColumnConditionSqlInfo = this.parseQueryColumnTypeCondition(queryParams.getColumnTypeConditions(), tableInfo);
        if (statsColumnConditionSqlInfo != null) {
            sqlInfoList.add(statsColumnConditionSqlInfo);
        }

        //category条件
        if (tableInfo.hasCategory()) {
            // The category column is always limited to the table's configured category values when
            // the table has a category.
            DWSqlInfo categoryCondition = DaoUtils.createFieldCondition(tableInfo.getCategoryColumnName(), tableInfo.getCategoryValues());
            sqlInfoList.add(categoryCondition);
        }

        for (int i = 0; i < sqlInfoList.size(); ++i) {
            DWSqlInfo sqlInfo = sqlInfoList.get(i);
            // AND goes before every part except the first, so the parameter order matches the
            // placeholder order.
            if (i != 0) {
                sql.append(" AND ");
            }

            sql.append(sqlInfoList.get(i).getSql());
            parameters.addAll(sqlInfo.getParametersAsList());
        }

        // An empty builder means no part was added.
        if (sql.length() <= 0) {
            return null;
        }

        return new DWSqlInfo(sql.toString(), parameters);
    }

    /**
     * The order of the SELECT list matters to callers: the id columns first, then category, time
     * group fields, the amount, and the extra fields last.
     */
    private List<String> parseSelectFields(ParseSQLContext context) {
        UsageStatsQueryParams queryParams = context.queryParams;
        StandardStatsTableInfo statsTableInfo = context.statsTableInfo;
        List<FieldInfo> extraSelectInfo = context.extraSelectInfo;

        List<String> selectFields = new ArrayList<>();

        //isvTenantId
        if (!queryParams.isOverviewQueryMode()
                && (queryParams.getTimePeriod() == null || queryParams.getTimePeriod().getGroup() == null)) {
            // The ISV tenant column is selected only outside overview mode and only when there is
            // no time group.
            selectFields.add(statsTableInfo.getIsvTenantIdColumnName());
        }

        if (!queryParams.isOverviewQueryMode()) {
            //下面几个参数不在选择字段中加上，默认则会group所有字段(如果用户指定了group的字段，则以用户指定为准)

            //appId
            if (UsageDataUtils.hasSpecificTypeGroup(queryParams, StatsColumnType.AppId)) {
                // App id and the columns below are selected only when the request groups by that
                // type.
                selectFields.add(statsTableInfo.getAppIdColumnName());
            }

            //resourceOwnerAppId
            if (UsageDataUtils.hasSpecificTypeGroup(queryParams, StatsColumnType.ResourceOwnerAppId)) {
                String selectResourceOwnerAppIdFieldFormat = "%s as " + StandardStatsTableInfo.COLUMN_NAME_RESOURCE_OWNER_APP_ID;
                if (statsTableInfo.hasResourceOwnerAppIdColumn()) {
                    selectFields.add(String.format(selectResourceOwnerAppIdFieldFormat, statsTableInfo.getResourceOwnerAppIdColumnName()));
                } else {
                    // When the table lacks the column, a literal is selected under the same alias
                    // so the result keeps the same keys across tables.
                    selectFields.add(String.format(selectResourceOwnerAppIdFieldFormat, "\"\""));
                }
            }

            //callTenantId
            if (UsageDataUtils.hasSpecificTypeGroup(queryParams, StatsColumnType.CallTenantId)) {
                String selectCallTenantIdIdFieldFormat = "%s as " + StandardStatsTableInfo.COLUMN_NAME_CALL_TENANT_ID;
                if (statsTableInfo.hasCallTenantIdColumn()) {
                    selectFields.add(String.format(selectCallTenantIdIdFieldFormat, statsTableInfo.getCallTenantIdColumnName()));
                } else {
                    selectFields.add(String.format(selectCallTenantIdIdFieldFormat, "\"\""));
                }
            }
        }

        TimePeriod queryTimePeriod = queryParams.getTimePeriod();
        boolean hasTimeGroup = queryTimePeriod != null && queryTimePeriod.getGroup() != null;
        // A time group or any extra select field switches to standard-fields mode, in which the
        // category is neither selected nor grouped; parseGroupByFields repeats this rule so the
        // two lists stay consistent.
        boolean selectStandardFieldsMode = hasTimeGroup || (extraSelectInfo != null && extraSelectInfo.size() > 0);

        //category
        if (!selectStandardFieldsMode && statsTableInfo.hasCategory()) {
            selectFields.add(statsTableInfo.getCategoryColumnName());
        }

        //时分秒等时间group，因为是按实际时间点的group，所以时间字段不能丢弃
        //如时间范围是9月10日到9月15日，group by format只精确到月，则应该保留日的精度
        if (hasTimeGroup) {
            // With a time group, the ISV tenant column and the category are not selected.
            TimeGroup timeGroup = queryTimePeriod.getGroup();

            //格式化好的时间值取别名"timeGroupValue"
            selectFields.add(TimeGroupUtils.parseSelectField(timeGroup, statsTableInfo.getUsageDateColumnName()));

            //找到原始的可用于计算的时间值
            selectFields.add(TimeGroupUtils.parseSimpleValueSelectField(timeGroup, statsTableInfo.getUsageDateColumnName()));
        }

        //指标列(如果使用了groups则不应该有指标列)
        if ((queryParams.getGroupFields() == null || queryParams.getGroupFields().size() <= 0)
                && !queryParams.isOverviewQueryMode() && !hasTimeGroup
                && (selectStandardFieldsMode || !statsTableInfo.hasCategory())) {
            // Without grouping, overview mode, a time group or a category group, the amount is
            // selected raw; otherwise it is aggregated under its own column name as alias.
            selectFields.add(statsTableInfo.getUsageAmountColumnName());
        } else {
            // The aggregate keeps the raw column name as its alias, so result rows carry the same
            // key whether or not the amount was aggregated.
            String aliasName = statsTableInfo.getUsageAmountColumnName();
            // Storage-type tables take the MAX over the group, and all other tables take the SUM.
            String aggregateFunctionFormat = this.isStorageType(statsTableInfo) ? "MAX(%s) as %s" : "SUM(%s) as %s";
            selectFields.add(String.format(aggregateFunctionFormat, statsTableInfo.getUsageAmountColumnName(), aliasName));
        }

        //这个要放到最后，因为需要确定好字段的select 别名
        if (extraSelectInfo != null) {
            // Extra fields are appended last, after the standard aliases have been fixed.
            extraSelectInfo.forEach(ef -> selectFields.add(ef.getSelectFieldName()));
        }
        return selectFields;
    }

    /**
     * Group fields are resolved to the table's own column names, and types that have no column on
     * this table are skipped.
     */
    private List<String> parseGroupByFields(UsageStatsQueryParams queryParams, StandardStatsTableInfo statsTableInfo, List<FieldInfo> extraSelectInfo) {
        List<String> groupByFields = new ArrayList<>();

        //指定的group内容
        Set<StatsColumnType> groupTypes = queryParams.getGroupFields();
        if (groupTypes != null) {
            for (StatsColumnType columnType : groupTypes) {
                String groupByField = statsTableInfo.getColumnName(columnType);
                if (groupByField != null) {
                    groupByFields.add(groupByField);
                }
            }
        }

        // This check runs after the resolution above, so the message lists only the resolved
        // column names.
        if (queryParams.isOverviewQueryMode() && groupTypes != null && groupTypes.size() > 0) {
            throw new DWRuntimeException(String.format("Overview query mode is not allow set group fields(%s)", groupByFields));
        }

        TimePeriod timePeriod = queryParams.getTimePeriod();
        boolean hasTimeGroup = timePeriod != null && timePeriod.getGroup() != null;
        boolean selectStandardFieldsMode = hasTimeGroup || (extraSelectInfo != null && extraSelectInfo.size() > 0);

        //category
        if (!selectStandardFieldsMode && statsTableInfo.hasCategory()) {
            // The category is added after any explicit group fields.
            groupByFields.add(statsTableInfo.getCategoryColumnName());
        }

        //时间group，需要在检测一次是否需要group时间，如果指定了group，则要加上此字段
        if (timePeriod != null) {
            TimeGroup timeGroup = timePeriod.getGroup();
            if (timeGroup != null) {
                // Groups by the alias that the time group SELECT field produces, not by a raw
                // column.
                groupByFields.add("timeGroupValue");
            }
        }

        return groupByFields;
    }

    /**
     * Builds one AND-joined condition from the typed column filters and renders it with the DAO's
     * SQL dialect; null or empty input gives null.
     */
    private DWSqlInfo parseQueryColumnTypeCondition(List<DWQueryStatsColumnType> items, StatsTableInfo tableInfo) {
        if (items == null || items.size() == 0) {
            return null;
        }

        DWQueryCondition queryCondition = new DWQueryCondition().ANDJoin();

        for (DWQueryStatsColumnType item : items) {
            String columnName = tableInfo.getColumnName(item.getType());
            // Each item's type is mapped to this table's column name, and all of the item's values
            // become the operand list.
            queryCondition.addFieldInfo(columnName, item.getOperator(), item.getValues().toArray());
        }

        DWSQLDialect dialect = this.dao.getDialect();
        DWSqlInfo sqlInfo = dialect.parse(queryCondition);

        return sqlInfo;
    }

    /**
     * Returns the same SQL as query, with the extra fields appended, so the caller can combine it
     * with other tables' SQL.
     */
    @Override
    public DWSqlInfo parseForUnionAll(UsageStatsQueryParams queryParams, StatsTableInfo tableInfo, List<FieldInfo> extraSelectInfo) throws Exception {
        return this.parseSQL(queryParams, tableInfo, extraSelectInfo);
    }

    @Override
    public DWSqlInfo parseConditionSql(List<String> groupByFields, UsageStatsQueryParams queryParams, StatsTableInfo tableInfo) throws Exception {
        return this.parseWhereCondition(groupByFields, queryParams, (StandardStatsTableInfo) tableInfo);
    }

    @Override
    public boolean write(UsageStatsCalculateContext context, List<Map<String, Object>> statsData) throws Exception {
        // 缺失的appId/租户ID字段补上空字符串
        fixNullValue(context, statsData);

        // The target table comes from the indicator's stats table info and the context area, not
        // from accept.
        StandardStatsTableInfo tableInfo = (StandardStatsTableInfo) context.getIndicator().getDataSourceInfo().getStatsTableInfo();
        DWDataTableBuilder dataTableBuilder = new DWDataTableBuilder().setName(tableInfo.getName(context.getArea()));
        dataTableBuilder.addRowOrgDatas(statsData, "C");
        DWDataSet dataSet = dataTableBuilder.create().getDataSet();
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        // Rows are written exactly as given, with tenant handling off.
        option.setTenantEnabled(false);
        this.dao.execute(dataSet, option);
        return true;
    }

    /**
     * Returns early unless the details table allows a null app id, allows a null tenant id, or has
     * a call tenant column. Otherwise, every row gets an empty string for the app id, ISV tenant
     * id and call tenant id when the key is absent or mapped to null.
     */
    protected void fixNullValue(UsageStatsCalculateContext context, List<Map<String, Object>> statsData) {
        StandardStatsTableInfo statsTableInfo = (StandardStatsTableInfo) context.getIndicator().getDataSourceInfo().getStatsTableInfo();
        StandardDetailsTableInfo detailsTableInfo = (StandardDetailsTableInfo) context.getIndicator().getDataSourceInfo().getDetailsTableInfo();
        if (!detailsTableInfo.isAppIdValueAllowNull() && !detailsTableInfo.isTenantIdValueAllowNull() &&
            !detailsTableInfo.hasCallTenantIdColumn()) {
            return;
        }

        String appColumnName = statsTableInfo.getAppIdColumnName();
        String tenantIdColumnName = statsTableInfo.getIsvTenantIdColumnName();
        String callTenantIdColumnName = statsTableInfo.getCallTenantIdColumnName();

        for (Map<String, Object> row : statsData) {
            row.putIfAbsent(appColumnName, "");
            row.putIfAbsent(tenantIdColumnName, "");
            row.putIfAbsent(callTenantIdColumnName, "");
        }
    }

    /**
     * Groups the inputs of parseSelectFields; a new instance is built for each parseSQL call.
     */
    private static class ParseSQLContext {
        private UsageStatsQueryParams queryParams;
        private StandardStatsTableInfo statsTableInfo;
        private List<FieldInfo> extraSelectInfo;
    }
}
