/*
 * Builds and runs usage statistics queries across indicators by joining one SQL select per usage
 * indicator with UNION ALL and wrapping the union in an outer select. queryAll chooses between two
 * paths. queryWithIndicators pages over the indicator list in memory, reads at most one row per
 * indicator and pads indicators that have no rows with zero-usage rows. queryWithoutFillEmpty
 * counts the union, then pages it in SQL, after showInvalidDataOnly may narrow queryParams to app
 * ids whose app info is missing or incomplete. queryAllByTenant runs the tenant variant of the
 * union without paging.
 */
package com.drarenor.app.cloud.resources.dao;

import com.drarenor.app.cloud.resources.component.APPInfo;
import com.drarenor.app.cloud.resources.component.NoAPPInfo;
import com.drarenor.app.cloud.resources.exception.DWNoInvalidAppDataException;
import com.drarenor.app.cloud.resources.indicator.BaseUsageIndicator;
import com.drarenor.app.cloud.resources.indicator.UsageIndicator;
import com.drarenor.app.cloud.resources.indicator.UsageIndicatorManager;
import com.drarenor.app.cloud.resources.indicator.pojo.DetailQueryAppConditionInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.FieldInfo;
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

public class AggregateUsageStatsDaoProxy {

    private static Log log = LogFactory.getLog(AggregateUsageStatsDaoProxy.class);

    @Autowired
    private DWDao dao;

    @Autowired
    private UsageStatsDaoProxy daoProxy;

    @Autowired
    private UsageIndicatorManager indicatorManager;

    /**
     * In fill-zero overview mode the page's rowCount is the number of indicators; otherwise it is
     * the number of rows in the union. An empty indicator list and an all-valid app set both give
     * an empty page with rowCount 0.
     */
    public DWPaginationQueryListMapResult queryAll(UsageStatsPageableQueryParams queryParams) throws Exception {
        List<UsageIndicator> supportedList = UsageDataUtils.getValidUsageIndicators(queryParams.getCloud(),
                queryParams.getArea(), queryParams.getTargetIndicatorIdList());

        DWPaginationQueryListMapResult result;

        // With no indicators the UNION ALL would have no branches and the SQL would be invalid, so
        // the method returns before building any.
        if (supportedList.size() == 0) {
            log.info("没有找到支持的云区");
            result = new DWPaginationQueryListMapResult(queryParams.getPageSize(), 0L);
            result.setData(Collections.emptyList());
            return result;
        }

        try {
            //先查資料
            if (queryParams.isOverviewQueryMode() && queryParams.isFillZeroUsageIndicatorRow()) {
                result = queryWithIndicators(supportedList, queryParams);
            } else {
                result = queryWithoutFillEmpty(supportedList, queryParams);
            }

        } catch (DWNoInvalidAppDataException e) {
            log.info("没有任何不合法的應用數據!");
            result = new DWPaginationQueryListMapResult(queryParams.getPageSize(), 0L);
            result.setData(Collections.emptyList());
        }

        return result;
    }

    /**
     * Loads every matching row of all indicators at once with no LIMIT; rowCount is the size of
     * the fetched list. The result constructor sets the current page to 1 when there are rows.
     */
    public DWPaginationListMapServiceResult queryAllByTenant(UsageStatsPageableQueryParams queryParams) throws Exception {
        //全部指標查用量
        List<UsageIndicator> targetList = UsageDataUtils.getValidUsageIndicators(queryParams.getCloud(), queryParams.getArea(),
                queryParams.getTargetIndicatorIdList());

        if (targetList.size() == 0) {
            log.info("没有找到支持的云区");
            DWPaginationListMapServiceResult result = new DWPaginationListMapServiceResult(queryParams.getPageSize(), 0L);
            result.setData(Collections.emptyList());
            return result;
        }

        List<Object> sqlParameterList = new ArrayList<>();
        List<String> indicatorSQLList = new ArrayList<>();
        for (UsageIndicator i : targetList) {

            //查詢的欄位內容
            List<FieldInfo> fieldInfoList = UsageDataUtils.createSelectCloudAndIndicatorInfoList(queryParams, i);
            //組合
            DWSqlInfo sqlInfo = daoProxy.parseForUnionAllByTenant(queryParams, i.getDataSourceInfo().getStatsTableInfo(), fieldInfoList);

            indicatorSQLList.add(sqlInfo.getSql());
            // Parameters are appended in the same order as the SQL pieces, so the positional ?
            // markers line up across the whole union.
            sqlParameterList.addAll(sqlInfo.getParametersAsList());
        }

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);

        String selectDataSQL = "select * FROM (%s) allData"; //外層包一層做作兩個union的隔離
        selectDataSQL = String.format(selectDataSQL, String.join(" UNION ALL ", indicatorSQLList));

        log.info("queryAllByTenant查询sql：" + selectDataSQL);
        List<Map<String, Object>> usageStatsQueryResult = this.dao.select(option, selectDataSQL, sqlParameterList.toArray());

        if (targetList.size() > 0) {
            // Collectors.toMap throws IllegalStateException if two indicators share an id.
            UsageDataUtils.attachAppNameAndTenantNameInfo(false, targetList.stream().collect(Collectors.toMap(BaseUsageIndicator::getId, Function.identity())),
                    usageStatsQueryResult);
        }

        // A rowCount of 0 gives a page count of 0 and a current page of 0.
        DWPaginationListMapServiceResult result = new DWPaginationListMapServiceResult(queryParams.getPageSize(), usageStatsQueryResult.size());
        result.setData(usageStatsQueryResult);

        return result;
    }

    /**
     * Pages over indicators rather than rows: each page holds up to pageSize indicators with one
     * row each. Pages are 1-based; a page number below 1 gives a negative start index, which
     * subList rejects.
     */
    private DWPaginationQueryListMapResult queryWithIndicators(List<UsageIndicator> targetList,
                                                               UsageStatsPageableQueryParams params) throws Exception {
        long rowCount = targetList.size(); //總資料數為使用指標的數量
        int pageSize = params.getPageSize();
        int indicatorListLastItemIndex = targetList.size() - 1;
        // Example: 5 indicators, pageSize 2, page 3 gives startIndex 4 and lastIndex 5, clamped to
        // 4, so only the fifth indicator is queried. Page 4 gives startIndex 6, past index 4, and
        // returns an empty page.
        int startIndex = pageSize * (params.getPageNumber() - 1);
        int lastIndex = startIndex + pageSize - 1;
        if (lastIndex > indicatorListLastItemIndex) lastIndex = indicatorListLastItemIndex;

        //使用指標的數量較少，此處內存處理即可
        List<Map<String, Object>> resultData;
        if (startIndex > indicatorListLastItemIndex) {
            resultData = Collections.emptyList();
        } else {
            //剪裁出本次分頁要取的指標
            List<UsageIndicator> currentPageIndicatorList = targetList.subList(startIndex, lastIndex + 1);

            List<Object> sqlParameterList = new ArrayList<>();
            List<String> indicatorSQLList = new ArrayList<>();
            for (UsageIndicator i : currentPageIndicatorList) {

                //查詢的欄位內容
                List<FieldInfo> fieldInfoList = UsageDataUtils.createSelectCloudAndIndicatorInfoList(params, i);
                //組合
                DWSqlInfo sqlInfo = daoProxy.parseForUnionAll(params, i.getDataSourceInfo().getStatsTableInfo(), fieldInfoList);

                // The parentheses bind each LIMIT to its own branch instead of to the whole union,
                // so every indicator can still contribute its row.
                indicatorSQLList.add(String.format("(%s limit 1)", sqlInfo.getSql())); //只需取1筆
                sqlParameterList.addAll(sqlInfo.getParametersAsList());
            }

            String selectDataSQL = "select * FROM (%s) allData"; //外層包一層做作兩個union的隔離
            selectDataSQL = String.format(selectDataSQL, String.join(" UNION ALL ", indicatorSQLList));

            log.info("queryWithIndicators查询sql：" + selectDataSQL);
            DWDataSetOperationOption option = new DWDataSetOperationOption();
            option.setTenantEnabled(false);
            // The returned list must accept additions, because zero rows are appended to it below.
            resultData = this.dao.select(option, selectDataSQL, sqlParameterList.toArray());

            // Runs before setData, so the padded zero rows also pass through the result's unit and
            // amount conversion.
            fillEmptyIndicatorValueAndSort(params, currentPageIndicatorList, resultData);

        }

        DWPaginationQueryListMapResult serviceResult = new DWPaginationQueryListMapResult(pageSize, rowCount);
        serviceResult.setCurrentPage(params.getPageNumber());
        serviceResult.setData(resultData);
        return serviceResult;
    }


    /**
     * Counts the whole union first, then fetches one page of it with LIMIT offset, count. The
     * invalid-only filter can throw DWNoInvalidAppDataException out of this method.
     */
    private DWPaginationQueryListMapResult queryWithoutFillEmpty(List<UsageIndicator> targetList,
                                                                 UsageStatsPageableQueryParams queryParams) throws Exception {

        List<Object> sqlParameterList = new ArrayList<>();
        List<String> indicatorSQLList = new ArrayList<>();

        //子查詢
        showInvalidDataOnly(queryParams, targetList);

        // The invalid-only filter above has to run before this loop. It adds an app id condition
        // to queryParams, which parseForUnionAll then includes in every branch.
        for (UsageIndicator i : targetList) {

            //查詢的欄位內容
            List<FieldInfo> fieldInfoList = UsageDataUtils.createSelectCloudAndIndicatorInfoList(queryParams, i);
            //組合
            DWSqlInfo sqlInfo = daoProxy.parseForUnionAll(queryParams, i.getDataSourceInfo().getStatsTableInfo(), fieldInfoList);

            indicatorSQLList.add(sqlInfo.getSql());
            sqlParameterList.addAll(sqlInfo.getParametersAsList());
        }

        //計數
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);

        String selectCountSQL = "select COUNT(1) FROM (%s) tableForTotalCount"; //外層包一層做作兩個union的隔離
        selectCountSQL = String.format(selectCountSQL, String.join(" UNION ALL ", indicatorSQLList));
        // The count runs before the paging values are added to the parameter list, so its ?
        // markers match only the union's own.
        List<Map<String, Object>> countResult = this.dao.select(option, selectCountSQL, sqlParameterList.toArray());
        // Takes the single value of the single count row; the cast requires the driver to return
        // COUNT as a Long.
        long rowCount = (long) countResult.get(0).values().iterator().next();

        String selectDataSQL = "select * FROM (%s) allData limit ?, ?"; //外層包一層做作兩個union的隔離
        selectDataSQL = String.format(selectDataSQL, String.join(" UNION ALL ", indicatorSQLList));

        //增加分頁
        int startIndex = queryParams.getPageSize() * (queryParams.getPageNumber() - 1);
        // The paging values go last because the LIMIT markers sit at the end of the statement.
        sqlParameterList.add(startIndex);
        sqlParameterList.add(queryParams.getPageSize());

        log.info("queryWithoutFillEmpty查询sql：" + selectDataSQL);
        List<Map<String, Object>> usageStatsQueryResult = this.dao.select(option, selectDataSQL, sqlParameterList.toArray());

        if (targetList.size() > 0) {
            UsageDataUtils.attachAppNameAndTenantNameInfo(false, targetList.stream().collect(Collectors.toMap(BaseUsageIndicator::getId, Function.identity())),
                    usageStatsQueryResult);
        }


        DWPaginationQueryListMapResult queryListMapResult = new DWPaginationQueryListMapResult(queryParams.getPageSize(), rowCount);
        queryListMapResult.setCurrentPage(queryParams.getPageNumber());
        queryListMapResult.setData(usageStatsQueryResult);

        return queryListMapResult;
    }

    /**
     * 只查不合法數據時，以不合法的 appid 作為查詢條件
     * @param queryParams
     * @param targetList
     * @throws Exception
     */
    private void showInvalidDataOnly(UsageStatsPageableQueryParams queryParams, List<UsageIndicator> targetList) throws Exception {
        // Does nothing unless invalid-only mode is on. Otherwise it mutates queryParams, so the
        // added condition stays on that object for every later use.
        if (queryParams.isShowInvalidDataOnly()) {
            //最低成本的查詢，只為 取不合法的app
            List<DetailQueryAppConditionInfo> detailQueryAppConditionInfos = new ArrayList<>();
            for (UsageIndicator i : targetList) {
                // The cast requires each indicator's stats table info to be a
                // StandardStatsTableInfo; any other type throws ClassCastException.
                StandardStatsTableInfo statsTableInfo = (StandardStatsTableInfo) i.getDataSourceInfo().getStatsTableInfo();

                //取條件sql
                DWSqlInfo conditionSqlInfo = daoProxy.parseConditionSql(queryParams, statsTableInfo);

                // Bundles the app id column, the area-specific table name, and the condition SQL
                // with its parameters for the app id lookup.
                DetailQueryAppConditionInfo detailQueryAppConditionInfo = new DetailQueryAppConditionInfo(statsTableInfo.getAppIdColumnName(),
                        statsTableInfo.getName(queryParams.getArea()), conditionSqlInfo.getSql(),
                        conditionSqlInfo.getParametersAsList());

                detailQueryAppConditionInfos.add(detailQueryAppConditionInfo);

            }

            List<String> appids = getInvalidAppIds(detailQueryAppConditionInfos);

            // null means either no indicators were given or no app was found invalid; queryAll
            // turns the exception into an empty page.
            if (appids == null)
                throw new DWNoInvalidAppDataException("all data is valid");

            // An IN condition over the invalid ids restricts every branch of the later union to
            // those apps.
            DWQueryStatsColumnType condition = new DWQueryStatsColumnType();
            condition.setType(StatsColumnType.AppId);
            condition.setOperator(DWQueryValueOperator.In);
            condition.setValues(new ArrayList<>(appids));

            queryParams.addColumnTypeCondition(condition); //不合法的appid values
        }
    }

    /**
     * Collects the distinct app ids that match each table's condition. It keeps those whose app
     * info is null, is a NoAPPInfo, or lacks a current name, tenant id or tenant name. Returns
     * null rather than an empty list when the input is empty or no id is invalid.
     */
    private List<String> getInvalidAppIds(List<DetailQueryAppConditionInfo> detailQueryAppConditionInfos) throws Exception {

        if (detailQueryAppConditionInfos.size() > 0) {
            List<String> sqls = new ArrayList<>();
            List<Object> sqlParameterList = new ArrayList<>();
            List<String> InvalidAppIds = new ArrayList<>();

            DWDataSetOperationOption option = new DWDataSetOperationOption();
            option.setTenantEnabled(false);

            for (DetailQueryAppConditionInfo detailQueryAppConditionInfo : detailQueryAppConditionInfos) {
                //查appid
                String sql = "( select " + detailQueryAppConditionInfo.getAppId() + " as appId from "
                        + detailQueryAppConditionInfo.getTableName()
                        + " where " + detailQueryAppConditionInfo.getSql() + " GROUP BY appId)";

                // Each branch groups by the appId alias, so it yields each id once per table; ids
                // can still repeat across tables, and the set below removes them.
                sqls.add(sql);
                sqlParameterList.addAll(detailQueryAppConditionInfo.getSqlParameterList());
            }

            // 組裝
            String selectDataSQL = "select * FROM (%s) allData"; //外層包一層做作兩個union的隔離
            // The join string has no trailing space, which works because each branch text starts
            // with a parenthesis.
            selectDataSQL = String.format(selectDataSQL, String.join(" UNION ALL", sqls));

            List<Map<String, Object>> countResult = this.dao.select(option, selectDataSQL, sqlParameterList.toArray());

            // Maps each row to its appId and removes duplicates; the cast requires the column to
            // come back as a String.
            Set<String> appIds = countResult.stream()
                    .flatMap(
                            m -> Collections.singletonList((String) m.get("appId"))
                                    .parallelStream())
                    .collect(Collectors.toSet());

            for (String appId : appIds) {
                APPInfo appInfo = UsageDataUtils.getAppInfo(appId);
                // A null lookup is logged as an error, and the id still counts as invalid.
                if (appInfo == null) {
                    InvalidAppIds.add(appId);
                    log.error("getAppInfo error! appId = " + appId);
                    continue;
                }
                if (appInfo instanceof NoAPPInfo) {
                    InvalidAppIds.add(appId);
                    continue;
                }
                if (StringUtils.isEmpty(appInfo.getCurrentName())
                        ||StringUtils.isEmpty(appInfo.getTenantId())
                        ||StringUtils.isEmpty(appInfo.getTenantName())) {
                    InvalidAppIds.add(appId);
                }
            }

            return InvalidAppIds.size() > 0 ?
                    InvalidAppIds : null;
        } else {
            return null;
        }
    }

    /**
     * 將沒統計到用量的indicator資料補上0用量
     *
     * @param params
     * @param currentPageIndicatorList
     * @param usageStatsQueryResult
     */
    private void fillEmptyIndicatorValueAndSort(UsageStatsPageableQueryParams params, List<UsageIndicator> currentPageIndicatorList,
                                                List<Map<String, Object>> usageStatsQueryResult) {
        // Rows from the query keep their order, and padded zero rows follow in indicator-list
        // order; no other reordering happens here.
        List<Map<String, Object>> zeroUsageList = new ArrayList<>();

        for (UsageIndicator indicator : currentPageIndicatorList) {
            String indicatorId = indicator.getId();
            // Matching uses each row's indicatorId column; an indicator with no matching row gets
            // a zero row.
            if (!usageStatsQueryResult.stream().anyMatch(row -> indicatorId.equals(row.get("indicatorId")))) {
                zeroUsageList.add(createUsageZeroCountRow(params, indicator));
            } else {
                // Receives the whole result list, not just this indicator's row, and is called
                // once for each indicator that has rows.
                UsageDataUtils.fixNullUsageAmount(StandardStatsTableInfo.COLUMN_NAME_USAGE_AMOUNT, usageStatsQueryResult);
            }
        }

        usageStatsQueryResult.addAll(zeroUsageList);

    }

    /**
     * 產生未統計到用量 的 indicator 用量為0的記錄
     *
     * @param params
     * @param indicator
     * @return
     */
    private Map<String, Object> createUsageZeroCountRow(UsageStatsPageableQueryParams params, UsageIndicator indicator) {
        return UsageDataUtils.createCloudAndIndicatorZeroUsageRow(params, indicator);
    }
}
