/*
 * Answers paged usage-stats queries over the indicators valid for a cloud, area and optional
 * indicator id list. queryAll picks one of two strategies. In overview mode with zero filling it
 * pages over the indicators themselves: it builds one single-row SQL per indicator on the page and
 * appends zero rows for indicators that returned nothing. Otherwise it unions every indicator's
 * SQL, runs a COUNT and then a LIMIT query over that union, and attaches app and tenant names. In
 * that path showInvalidDataOnly can first narrow the params to apps with incomplete app info,
 * found by getInvalidAppIds. When there are none, it throws DWNoInvalidAppDataException, which
 * queryAll turns into an empty page.
 */
package com.drarenor.app.cloud.resources.dao;

import com.drarenor.app.cloud.resources.component.APPInfo;
import com.drarenor.app.cloud.resources.component.NoAPPInfo;
import com.drarenor.app.cloud.resources.exception.DWNoInvalidAppDataException;
import com.drarenor.app.cloud.resources.indicator.BaseUsageIndicator;
import com.drarenor.app.cloud.resources.indicator.UsageIndicator;
import com.drarenor.app.cloud.resources.indicator.UsageIndicatorManager;
import com.drarenor.app.cloud.resources.indicator.calculator.UsageStatsCalculator;
import com.drarenor.app.cloud.resources.indicator.calculator.UsageStatsQueryParamsCalculateContext;
import com.drarenor.app.cloud.resources.indicator.pojo.DetailQueryAppConditionInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.FieldInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardDetailsTableInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardStatsTableInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StatsColumnType;
import com.drarenor.app.cloud.resources.service.pojo.UsageStatsPageableQueryParams;
import com.drarenor.app.cloud.resources.service.utils.UsageDataUtils;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWQueryValueOperator;
import com.drarenor.app.dao.DWSqlInfo;
import com.drarenor.app.data.DWDataSetOperationOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class AggregateCalculatingUsageStatsDaoProxy {
    private static Log log = LogFactory.getLog(AggregateCalculatingUsageStatsDaoProxy.class);

    @Autowired
    private DWDao dao;
    @Autowired
    private UsageIndicatorManager indicatorManager;
    @Autowired
    private UsageStatsCalculator calculator;

    /**
     * Both early exits return an empty page with total 0 and the requested page size. One fires
     * when no indicator fits the cloud or area; the other fires when invalid-only filtering finds
     * no invalid app.
     */
    public DWPaginationQueryListMapResult queryAll(UsageStatsPageableQueryParams queryParams) throws Exception {
        List<UsageIndicator> supportedList = UsageDataUtils.getValidUsageIndicators(queryParams.getCloud(), queryParams.getArea(), queryParams.getTargetIndicatorIdList());
        if (supportedList.size() == 0){
            log.info("没有找到支持的云区");
            DWPaginationQueryListMapResult result = new DWPaginationQueryListMapResult(queryParams.getPageSize(), 0L);
            result.setData(Collections.emptyList());
            return result;
        }

        try {
            DWPaginationQueryListMapResult result;
            // Zero filling needs both flags; overview mode alone still takes the union-and-limit
            // path.
            if (queryParams.isOverviewQueryMode() && queryParams.isFillZeroUsageIndicatorRow()) {//若为概略查询，且要填充0值
                result = queryWithIndicators(supportedList, queryParams);
            } else {
                result = queryWithoutFillEmpty(supportedList, queryParams);
            }
            return result;
        }catch(DWNoInvalidAppDataException e) {
            log.info("没有任何不合法的應用數據!");
            DWPaginationQueryListMapResult result = new DWPaginationQueryListMapResult(queryParams.getPageSize(), 0L);
            result.setData(Collections.emptyList());
            return result;
        }
    }

    /**
     * 从stats表中查询统计数据并为没有统计数据的指标返回值为0的记录
     * @param targetList
     * @param params
     * @return
     * @throws Exception
     */
    private DWPaginationQueryListMapResult queryWithIndicators(List<UsageIndicator> targetList, UsageStatsPageableQueryParams params) throws Exception {
        // The total is the number of indicators, because each indicator contributes at most one
        // row. For example, with 5 indicators, size 2 and page 3: start is 4 and end is clamped
        // from 5 to 4, giving one indicator. Page 4 starts at 6, which is past index 4, so the
        // data is empty but the total is still 5.
        long rowCount = targetList.size();
        int pageSize = params.getPageSize();
        int indicatorListLastItemIndex = targetList.size() - 1;
        // Page numbers are 1-based; page 1 starts at index 0.
        int startIndex = pageSize * (params.getPageNumber() - 1);
        int lastIndex = startIndex + pageSize - 1; //分页查寻结束位置
        if (lastIndex > indicatorListLastItemIndex) lastIndex = indicatorListLastItemIndex;

        List<Map<String, Object>> resultData;
        if (startIndex > indicatorListLastItemIndex) {
            resultData = Collections.emptyList();
        } else {
            List<UsageIndicator> currentPageIndicatorList = targetList.subList(startIndex, lastIndex + 1);
            List<Object> sqlParameterList = new ArrayList<>();
            List<String> indicatorSQLList = new ArrayList<>();

            for (UsageIndicator i : currentPageIndicatorList) {
                List<FieldInfo> fieldInfoList = UsageDataUtils.createSelectCloudAndIndicatorInfoList(params, i);
                UsageStatsQueryParamsCalculateContext context = new UsageStatsQueryParamsCalculateContext(i, params, fieldInfoList);
                DWSqlInfo sqlInfo = calculator.parseSQL(context);

                // Each fragment is parenthesized so that its "limit 1" applies to that indicator
                // alone rather than to the whole UNION ALL.
                indicatorSQLList.add(String.format("(%s limit 1)", sqlInfo.getSql()));

                // Parameters are appended in the same order as the fragments, so the placeholders
                // bind to the right indicator's values.
                sqlParameterList.addAll(sqlInfo.getParametersAsList());
            }
            String selectDataSQL = "select * FROM (%s) allData";
            selectDataSQL = String.format(selectDataSQL, String.join(" UNION ALL ", indicatorSQLList));
            log.info("queryWithIndicators查询sql："+selectDataSQL);
            DWDataSetOperationOption option = new DWDataSetOperationOption();
            option.setTenantEnabled(false);

            resultData = dao.select(option, selectDataSQL, sqlParameterList.toArray());
            // Indicators with no row get zero rows appended after the real rows, so the page
            // always has one row per indicator.
            fillEmptyIndicatorValueAndSort(params, currentPageIndicatorList, resultData);
        }

        DWPaginationQueryListMapResult serviceResult = new DWPaginationQueryListMapResult(pageSize, rowCount);
        serviceResult.setCurrentPage(params.getPageNumber());
        serviceResult.setData(resultData);

        return serviceResult;
    }

    /**
     * 从stats表中查询统计数据，不填充没有值的记录
     * @param targetList
     * @param params
     * @return
     * @throws Exception
     */
    private DWPaginationQueryListMapResult queryWithoutFillEmpty(List<UsageIndicator> targetList, UsageStatsPageableQueryParams params) throws Exception {
        // Unlike queryWithIndicators, this pages over actual stat rows, so an indicator may
        // contribute many rows or none.
        List<Object> sqlParameterList = new ArrayList<>();
        List<String> indicatorSQLList = new ArrayList<>();
        List<UsageStatsQueryParamsCalculateContext> contexts = new ArrayList<>();

        for(UsageIndicator i : targetList){
            log.info("开始查询指标："+i.getId());
            List<FieldInfo> fieldInfoList = UsageDataUtils.createSelectCloudAndIndicatorInfoList(params, i);
            UsageStatsQueryParamsCalculateContext context = new UsageStatsQueryParamsCalculateContext(i, params, fieldInfoList);
            contexts.add(context);
        }
        // Runs after the contexts are built but before parseSQL, so any AppId condition it adds to
        // params is in place when the SQL is generated.
        showInvalidDataOnly(params, contexts);

        for (UsageStatsQueryParamsCalculateContext context : contexts){
            DWSqlInfo sqlInfo = calculator.parseSQL(context);
            indicatorSQLList.add(sqlInfo.getSql());
            sqlParameterList.addAll(sqlInfo.getParametersAsList());
            log.info("查询sql："+sqlInfo.getSql());
        }

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        // The count uses the same union and parameter list as the data query, so the total matches
        // the rows that are paged. The first value of the first row is read as a Long.
        String selectCountSQL = "select COUNT(1) FROM (%s) tableForTotalCount";
        selectCountSQL = String.format(selectCountSQL, String.join(" UNION ALL ", indicatorSQLList));
        List<Map<String, Object>> countResult = dao.select(option, selectCountSQL, sqlParameterList.toArray());
        long rowCount = (Long) countResult.get(0).values().iterator().next();

        //获取结果
        String selectDataSQL = "select * FROM (%s) allData limit ?, ?";
        // Offset and page size are appended after the union's parameters to bind the two trailing
        // placeholders. For example, page 3 with size 20 gives offset 40 and limit 20.
        selectDataSQL = String.format(selectDataSQL, String.join(" UNION ALL ", indicatorSQLList));
        int startIndex = params.getPageSize() * (params.getPageNumber() - 1);
        sqlParameterList.add(startIndex);
        sqlParameterList.add(params.getPageSize());
        List<Map<String, Object>> usageStatsQueryResult = dao.select(option, selectDataSQL, sqlParameterList.toArray());

        // Names are attached using a map from indicator id to indicator; Collectors.toMap throws
        // IllegalStateException if two indicators share an id.
        if (targetList.size() > 0) {
            UsageDataUtils.attachAppNameAndTenantNameInfo(true, targetList.stream().collect(Collectors.toMap(BaseUsageIndicator::getId, Function.identity())), usageStatsQueryResult);
        }
        DWPaginationQueryListMapResult queryListMapResult = new DWPaginationQueryListMapResult(params.getPageSize(), rowCount);
        queryListMapResult.setCurrentPage(params.getPageNumber());
        queryListMapResult.setData(usageStatsQueryResult);
        return queryListMapResult;

    }

    /**
     * 仅显示非法用量数据
     * @param params
     * @param contexts
     * @throws Exception
     */
    private void showInvalidDataOnly(UsageStatsPageableQueryParams params, List<UsageStatsQueryParamsCalculateContext> contexts) throws Exception {
        // Does nothing unless the invalid-only flag is set. Otherwise it builds one app-id
        // condition per indicator from its details table, resolved for the requested area.
        if(params.isShowInvalidDataOnly()){
            List<DetailQueryAppConditionInfo> detailQueryAppConditionInfos = new ArrayList<>();
            for(UsageStatsQueryParamsCalculateContext context : contexts){
                DWSqlInfo conditionSqlInfo = calculator.parseConditionSQL(context);
                StandardDetailsTableInfo detailsTableInfo = (StandardDetailsTableInfo)(StandardDetailsTableInfo)context.getIndicator().getDataSourceInfo().getDetailsTableInfo();
                DetailQueryAppConditionInfo detailQueryAppConditionInfo = new DetailQueryAppConditionInfo(detailsTableInfo.getAppIdColumnName(), detailsTableInfo.getName(params.getArea()), conditionSqlInfo.getSql(), conditionSqlInfo.getParametersAsList());
                detailQueryAppConditionInfos.add(detailQueryAppConditionInfo);
            }
            // A null result means no invalid app was found, and the exception stops the query
            // before any stats SQL runs.
            List<String> appids = getInvalidAppIds(detailQueryAppConditionInfos);
            if(appids == null){
                throw new DWNoInvalidAppDataException("all data is valid");
            }
            else{
                // Restricts the later stats SQL to rows whose AppId is in the invalid set, by
                // adding the condition to the shared params.
                DWQueryStatsColumnType condition = new DWQueryStatsColumnType();
                condition.setType(StatsColumnType.AppId);
                condition.setOperator(DWQueryValueOperator.In);
                condition.setValues(new ArrayList<>(appids));
                params.addColumnTypeCondition(condition);
            }
        }
    }

    /**
     * 获取异常数据的应用id
     * @param detailQueryAppConditionInfos
     * @return
     * @throws Exception
     */
    private List<String> getInvalidAppIds(List<DetailQueryAppConditionInfo> detailQueryAppConditionInfos) throws Exception {
        // Unions one subquery per details table, each selecting that table's app id column as
        // appId under its condition. It then checks each distinct id and returns null rather than
        // an empty list when none is invalid or no condition is given.
        if(detailQueryAppConditionInfos.size() > 0) {
            List<String> sqls = new ArrayList<>();
            List<Object> sqlParameterList = new ArrayList<>();
            List<String> InvalidAppIds = new ArrayList<>();

            DWDataSetOperationOption option = new DWDataSetOperationOption();
            option.setTenantEnabled(false);

            for (DetailQueryAppConditionInfo detailQueryAppConditionInfo : detailQueryAppConditionInfos) {
                String sql = "( select " + detailQueryAppConditionInfo.getAppId() + " as appId from "
                        +detailQueryAppConditionInfo.getTableName() + " where "
                        + detailQueryAppConditionInfo.getSql() + " GROUP BY appId )";
                sqls.add(sql);
                sqlParameterList.addAll(detailQueryAppConditionInfo.getSqlParameterList());
            }

            String selectDataSQL = "select * FROM (%s) allData";
            selectDataSQL = String.format(selectDataSQL, String.join(" UNION ALL", sqls));
            List<Map<String, Object>> countResult = dao.select(option, selectDataSQL, sqlParameterList.toArray());

            //保存已处理的appid
            Set<String> appIds = countResult.stream().flatMap(m -> Collections.singletonList((String) m.get("appId")).parallelStream()).collect(Collectors.toSet());

            // An app counts as invalid in three cases: its info lookup returns null (which is
            // logged), it is a NoAPPInfo, or it lacks a current name, tenant id or tenant name.
            for(String appId : appIds){
                APPInfo appInfo = UsageDataUtils.getAppInfo(appId);
                if(appInfo == null){
                    InvalidAppIds.add(appId);
                    log.error("getAppInfo error! appId = " + appId);
                }
                else if (appInfo instanceof NoAPPInfo) {
                    InvalidAppIds.add(appId);
                } else if (StringUtils.isEmpty(appInfo.getCurrentName()) || StringUtils.isEmpty(appInfo.getTenantId()) || StringUtils.isEmpty(appInfo.getTenantName())) {
                    InvalidAppIds.add(appId);
                }
            }
            return InvalidAppIds.size() > 0 ? InvalidAppIds : null;
        }
        return null;
    }

    /**
     * 填充没有用量值的指标
     * @param params
     * @param currentPageIndicatorList
     * @param usageStatsQueryResult
     */
    private void fillEmptyIndicatorValueAndSort(UsageStatsPageableQueryParams params, List<UsageIndicator> currentPageIndicatorList, List<Map<String, Object>> usageStatsQueryResult) {
        // For each indicator on the page with no row carrying its indicatorId, a zero row is
        // built. For example, with page [A, B] and only A in the result, one zero row for B is
        // appended. When a row exists, fixNullUsageAmount runs over the whole result list.
        List<Map<String, Object>> zeroUsageList = new ArrayList<>();

        for (UsageIndicator indicator : currentPageIndicatorList) {
            String indicatorId = indicator.getId();
            if (!usageStatsQueryResult.stream().anyMatch(row -> indicatorId.equals(row.get("indicatorId")))) {
                zeroUsageList.add(createUsageZeroCountRow(params, indicator));
            } else {
                UsageDataUtils.fixNullUsageAmount(StandardStatsTableInfo.COLUMN_NAME_USAGE_AMOUNT, usageStatsQueryResult);
            }
        }
        usageStatsQueryResult.addAll(zeroUsageList);
    }

    /**
     * The row's contents come from UsageDataUtils, built from the same params and indicator used
     * for the real query.
     */
    private Map<String, Object> createUsageZeroCountRow(UsageStatsPageableQueryParams params, UsageIndicator indicator) {
        return UsageDataUtils.createCloudAndIndicatorZeroUsageRow(params, indicator);
    }

}
