/*
 * Answers usage-detail list queries, either per-indicator rows or per-tenant totals, for the
 * current cloud or by forwarding the same params to another cloud through CrossCloudQueryUtils.
 * get is the entry point: it runs the authority check, sends byTenant requests to getByTenant, and
 * otherwise sends a null conversion result to the local query and anything else to the remote
 * service. The local paths add four group fields to the params before querying. For a year-month
 * period, the detail path then fills each row with cost and unitCost from that month's ISV cost
 * table. The convenience methods overwrite the params' time period and then call get.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.dao.AggregateUsageStatsDaoProxy;
import com.drarenor.app.cloud.resources.dao.DWPaginationListMapServiceResult;
import com.drarenor.app.cloud.resources.dao.UsageStatsDaoProxy;
import com.drarenor.app.cloud.resources.indicator.UsageIndicator;
import com.drarenor.app.cloud.resources.indicator.UsageIndicatorManager;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardStatsTableInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StatsColumnType;
import com.drarenor.app.cloud.resources.service.AuthorizationUtils;
import com.drarenor.app.cloud.resources.service.IUsageCalculatorService;
import com.drarenor.app.cloud.resources.service.component.UsageStatsAllIndicatorQueryComponent;
import com.drarenor.app.cloud.resources.service.impl.CrossCloudQueryUtils;
import com.drarenor.app.cloud.resources.service.om.IOMISVCostManagementService;
import com.drarenor.app.cloud.resources.service.om.IOMUsageStatsCrossCloudListQueryService;
import com.drarenor.app.cloud.resources.service.om.IOMUsageStatsListQueryService;
import com.drarenor.app.cloud.resources.service.pojo.CloudAreaISVCostQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.UsageStatsPageableCrossCloudQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.UsageStatsPageableQueryParams;
import com.drarenor.app.cloud.resources.service.time.DateTimePeriod;
import com.drarenor.app.cloud.resources.service.time.TimePeriodUtils;
import com.drarenor.app.cloud.resources.service.time.YearMonthTimePeriod;
import com.drarenor.app.cloud.resources.service.utils.UsageUnitUtils;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataTable;
import com.drarenor.app.service.DWServiceResult;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * 雲使用量明細查詢
 *
 */
@Service("OMUsageStatsListQueryServiceImpl")
public class OMUsageStatsListQueryServiceImpl implements IOMUsageStatsListQueryService {

    @Autowired
    private UsageStatsDaoProxy daoProxy;

    @Autowired
    private AggregateUsageStatsDaoProxy aggregateUsageStatsDaoProxy;
	
	@Autowired
    private UsageIndicatorManager indicatorManager;
	
	@Autowired
	private IUsageCalculatorService calculatorService;

	@Autowired
	private UsageStatsAllIndicatorQueryComponent usageStatsAllIndicatorQueryComponent;

    @Autowired
    private IOMISVCostManagementService iomisvCostManagementService;

    @Lazy
    @Autowired
    private IOMUsageStatsCrossCloudListQueryService iomUsageStatsCrossCloudListQueryService;

    @Override
	public DWPaginationListMapServiceResult get(@Valid @NotNull UsageStatsPageableQueryParams params) throws Exception {
        // This check runs before any routing, so every path through get, including the by-tenant
        // path, is covered by it.
        AuthorizationUtils.checkDrarenorUserAuthority();

        // This branch returns early, so by-tenant results never receive cost or unitCost fields.
        if(params.isByTenant()) {
            // 按租戶進行合計
            return this.getByTenant(params);
        }

        // 透過跨雲查詢工具驗證是否為跨雲查詢
        UsageStatsPageableCrossCloudQueryParams crossCloudQueryParams = CrossCloudQueryUtils.convert(params);

        // 如果不是跨雲查詢（即查詢當前雲的資料）
        if(crossCloudQueryParams == null) {
            // A null conversion means the request targets this cloud; the query runs here with no
            // remote call.
            return this.getInCurrentCloud(params);
        }

        // 跨雲查詢
        Type type = new TypeToken<DWPaginationListMapServiceResult>(){}.getType();
        // The params object travels under the key "params". The anonymous TypeToken subclass keeps
        // the generic type, so the remote reply can be deserialized as
        // DWPaginationListMapServiceResult.
        String[] resourceNames = new String[] {"OMUsageStatsListQuery", "InCurrentCloud"};
        Map<String, Object> invokeParams = new HashMap<>();
        invokeParams.put("params", params);
        DWPaginationListMapServiceResult crossCloudResult = (DWPaginationListMapServiceResult) CrossCloudQueryUtils.invokeOtherCloudCRUSCService(
                params.getCloud(),
                resourceNames,
                invokeParams,
                type,
                "get");

        // Cost is attached here, after the remote reply arrives, using this cloud's ISV cost
        // service and the period from the caller's params.
        if(params.getTimePeriod() instanceof YearMonthTimePeriod) {
            // 只有按月的查詢需要加上cost的資訊, 按日查詢的不會有
            attachCostInfo((YearMonthTimePeriod)params.getTimePeriod(), crossCloudResult.getData());
        }
        
        return crossCloudResult;
	}

    /**
     * Mutates the given params by adding group fields, so the same object carries them afterwards.
     */
    @Override
    public DWPaginationListMapServiceResult getInCurrentCloud(@Valid @NotNull UsageStatsPageableQueryParams params) throws Exception {

        // 加入按租戶分組
        params.addGroupField(StatsColumnType.AppId);
        params.addGroupField(StatsColumnType.TenantId);
        params.addGroupField(StatsColumnType.ResourceOwnerAppId);
        params.addGroupField(StatsColumnType.CallTenantId);

        // The query component does the actual query and paging. This method only shapes the
        // grouping and adds cost afterwards.
        DWPaginationListMapServiceResult result = usageStatsAllIndicatorQueryComponent.get(params);

        // A DateTimePeriod or YearTimePeriod skips this step, so those rows keep no cost columns.
        if(params.getTimePeriod() instanceof YearMonthTimePeriod) {
            // 只有按月的查詢需要加上cost的資訊, 按日查詢的不會有
            attachCostInfo((YearMonthTimePeriod)params.getTimePeriod(), result.getData());
        }

        return result;
    }

    /**
     * Loads the cost table for one year and month once, then matches it against every row and
     * writes cost and unitCost back into each row map. For example, a matched row whose converted
     * charge amount is 2.345 with a unitCost of 3 gets 7.035, which rounds half-up to 7.04.
     */
    private void attachCostInfo(YearMonthTimePeriod yearMonthTimePeriod, List<Map<String, Object>> dataList) throws Exception {

        // An empty list returns before the cost service is called. dataList must not be null,
        // because size() is called on it directly.
        if(dataList.size() <= 0) {
            return;
        }

        CloudAreaISVCostQueryParams queryParams = new CloudAreaISVCostQueryParams();
        queryParams.setYear(yearMonthTimePeriod.getYear());
        queryParams.setMonth(yearMonthTimePeriod.getMonth());
        DWServiceResult serviceResult = iomisvCostManagementService.getList(queryParams);

        // The cast expects the cost service to return a DWDataSet, and only its primary table is
        // searched.
        DWDataTable costDataTable = ((DWDataSet) serviceResult.getData()).getTables().getPrimaryTable();

        for(Map<String, Object> data : dataList) {

            // A row's indicatorId may not be known to the manager; in that case, or when the
            // indicator has no owner, the lookup is skipped and the row keeps the defaults below.
            UsageIndicator usageDataIndicator = this.indicatorManager.get((String)data.get("indicatorId"));
            // The first cost row wins when it matches cloud, area, indicator owner (as isv) and
            // indicatorId, all compared ignoring case; later duplicates are ignored.
            DWDataRow matchedCostInfoRow = null;
            // 可能查出資料 indicator 並沒有定義於indicator list中
            if(usageDataIndicator != null && usageDataIndicator.getOwner() != null) {

                // find the cost info ==> 依cloud, area, isv, indicator比對
                matchedCostInfoRow = costDataTable.getRows().stream().filter(costInfoRow ->
                        ((String)data.get("cloud")).equalsIgnoreCase((String)costInfoRow.get("cloud")) &&
                                ((String)data.get("area")).equalsIgnoreCase((String)costInfoRow.get("area")) &&
                                usageDataIndicator.getOwner().equalsIgnoreCase((String)costInfoRow.get("isv")) &&
                                ((String)data.get("indicatorId")).equalsIgnoreCase((String)costInfoRow.get("indicatorId"))
                ).findFirst().orElse(null);
            }

            // These defaults are written when no cost row matches: a cost of 0 and a unitCost of
            // the literal "<NONE>".
            Object cost = 0;
            Object unitCost = "<NONE>";

            if(matchedCostInfoRow != null) {
                // These values are read only after a match, so usageDataIndicator is non-null
                // here.
                String chargeUnit = (String)matchedCostInfoRow.get("chargeUnit");
                String usageUnit = usageDataIndicator.getUsageUnit();
                BigDecimal unitCostBigDecimal = (BigDecimal)matchedCostInfoRow.get("unitCost");
                unitCost = unitCostBigDecimal;

                // When the units cannot be converted, cost becomes -1 but unitCost still shows the
                // matched price.
                if(!UsageUnitUtils.canConvert(chargeUnit, usageUnit)) {
                    // 如果計費單位跟使用量單位不能轉換, -1 表示無法計算, 只顯示計費的原始資料;
                    cost = new BigDecimal(-1);
                }else {
                    // 可以轉換先將使用量單位換成計費單位
                    Object oldUnitAmount = data.get("oldUsageAmount");

                    // When the row carries oldUsageAmount, that value is used instead of the
                    // standard usage amount column.
                    Object value = oldUnitAmount == null ? data.get(StandardStatsTableInfo.COLUMN_NAME_USAGE_AMOUNT) : oldUnitAmount;

                    BigDecimal amount;
                    // The amount is turned into a BigDecimal: a BigDecimal is used as it is, a
                    // Long is wrapped, and any other type goes through its string form.
                    if(value instanceof BigDecimal) {
                        amount = (BigDecimal)value;
                    }else if(value instanceof Long) {
                        amount = new BigDecimal((Long)value);
                    }else {
                        amount = new BigDecimal(value.toString());
                    }
                    // The conversion runs from the indicator's usage unit into the cost row's
                    // charge unit, so amount and unitCost are in the same unit before multiplying.
                    BigDecimal chargeAmount = UsageUnitUtils.convertAmount(usageUnit, amount, chargeUnit); // 使用量(根據計費單位)
                    // Rounding to two places with HALF_UP gives the stored cost.
                    cost = chargeAmount.multiply(unitCostBigDecimal)
                            .setScale(2, RoundingMode.HALF_UP);
                }
            }

            // Each row map is written in place, so the caller's result list itself gains these
            // keys.
            data.put("cost", cost); // 費用
            data.put("unitCost", unitCost); // 單價
        }
    }

    @Override
    public DWPaginationListMapServiceResult getToday(UsageStatsPageableQueryParams params) throws Exception {
        // Replaces any period already on params with today's date period before routing through
        // get.
        DateTimePeriod todayPeriod = DateTimePeriod.create(new Date());
        params.setTimePeriod(todayPeriod);
        return this.get(params);
    }

    @Override
    public DWPaginationListMapServiceResult getYesterday(UsageStatsPageableQueryParams params) throws Exception {
        // Like the other period helpers, this overwrites params.timePeriod, so the caller's params
        // object keeps the new period after the call.
        params.setTimePeriod(TimePeriodUtils.createYesterdayPeriod());
        return this.get(params);
    }

    @Override
    public DWPaginationListMapServiceResult getPreviousSevenDays(UsageStatsPageableQueryParams params) throws Exception {
        // The seven-day range is computed from the current time.
        params.setTimePeriod(TimePeriodUtils.createPreviousSevenDayRangeTimePeriod(new Date()));
        return this.get(params);
    }

    @Override
    public DWPaginationListMapServiceResult getMonth(int year, int month, UsageStatsPageableQueryParams params) throws Exception {
        // Only this helper produces a YearMonthTimePeriod, which is the one period type that gets
        // cost columns.
        params.setTimePeriod(TimePeriodUtils.createYearMonthTimePeriod(year, month));
        return this.get(params);
    }

    @Override
    public DWPaginationListMapServiceResult getYear(int year, UsageStatsPageableQueryParams params) throws Exception {
        // A year period takes the non-cost path in get.
        params.setTimePeriod(TimePeriodUtils.createYearTimePeriod(year));
        return this.get(params);
    }

    /**
     * Routes the same way as get, but by-tenant results are returned as they are, with no cost
     * step.
     */
    @Override
    public DWPaginationListMapServiceResult getByTenant(@Valid @NotNull UsageStatsPageableQueryParams params) throws Exception {

        // 透過跨雲查詢工具驗證是否為跨雲查詢
        UsageStatsPageableCrossCloudQueryParams crossCloudQueryParams = CrossCloudQueryUtils.convert(params);

        // 如果不是跨雲查詢（即查詢當前雲的資料）
        if(crossCloudQueryParams == null) {
            return this.getByTenantInCurrentCloud(params);
        }

        // 跨雲查詢
        Type type = new TypeToken<DWPaginationListMapServiceResult>(){}.getType();
        // The reply is returned directly, unlike get, which adds cost to remote detail results.
        String[] resourceNames = new String[] {"OMUsageStatsListQuery", "ByTenantInCurrentCloud"};
        Map<String, Object> invokeParams = new HashMap<>();
        invokeParams.put("params", params);
        return (DWPaginationListMapServiceResult) CrossCloudQueryUtils.invokeOtherCloudCRUSCService(
                params.getCloud(),
                resourceNames,
                invokeParams,
                type,
                "get");
    }

    /**
     * Adds the same four group fields as getInCurrentCloud, but sends the query to the aggregate
     * DAO instead of the all-indicator component.
     */
    @Override
    public DWPaginationListMapServiceResult getByTenantInCurrentCloud(@Valid @NotNull UsageStatsPageableQueryParams params) throws Exception {

        // 加入按租戶分組
        params.addGroupField(StatsColumnType.AppId);
        params.addGroupField(StatsColumnType.TenantId);
        params.addGroupField(StatsColumnType.ResourceOwnerAppId);
        params.addGroupField(StatsColumnType.CallTenantId);

        return this.aggregateUsageStatsDaoProxy.queryAllByTenant(params);
    }

    // 不分頁的查詢參數: 固定第一頁, 單頁大小99999
    public static class UsageStatsAllPagesTenantGroupQueryParams extends UsageStatsPageableQueryParams {
        /**
         * Overriding the getter means this value does not depend on any page number set on the
         * instance.
         */
        @Override
        public int getPageNumber() {
            return 1;
        }

        /**
         * As with the page number, any size passed to setPageSize does not change what this getter
         * returns.
         */
        @Override
        public int getPageSize() {
            return 99999;
        }
    }
}
