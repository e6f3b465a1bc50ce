/*
 * Serves usage-statistics overview queries limited to the current tenant. Every period shortcut
 * overwrites the time period on the caller's params and calls get. get either forwards the call to
 * another cloud through CrossCloudQueryUtils or runs getInCurrentCloud. getInCurrentCloud switches
 * the params into ungrouped overview mode, adds the tenant-id filter and zero-row filling, and
 * passes them to UsageStatsAllIndicatorQueryComponent. The params object is changed in place, not
 * copied, so the caller sees every setting made here.
 */
package com.drarenor.app.cloud.resources.service.impl;

import com.drarenor.app.cloud.resources.dao.AggregateUsageStatsDaoProxy;
import com.drarenor.app.cloud.resources.dao.DWPaginationListMapServiceResult;
import com.drarenor.app.cloud.resources.dao.UsageStatsDaoProxy;
import com.drarenor.app.cloud.resources.indicator.UsageIndicatorManager;
import com.drarenor.app.cloud.resources.service.IISVUsageStatsCrossCloudOverviewQueryService;
import com.drarenor.app.cloud.resources.service.IISVUsageStatsOverviewQueryService;
import com.drarenor.app.cloud.resources.service.IUsageCalculatorService;
import com.drarenor.app.cloud.resources.service.component.UsageStatsAllIndicatorQueryComponent;
import com.drarenor.app.cloud.resources.service.pojo.UsageStatsPageableQueryParams;
import com.drarenor.app.cloud.resources.service.time.DateTimePeriod;
import com.drarenor.app.cloud.resources.service.time.TimePeriodUtils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service("ISVUsageStatsOverviewQueryServiceImpl")
public class ISVUsageStatsOverviewQueryServiceImpl implements IISVUsageStatsOverviewQueryService {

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

    @Lazy
    @Autowired
    private IISVUsageStatsCrossCloudOverviewQueryService crossCloudQueryService;

    @Override
    public DWPaginationListMapServiceResult get(UsageStatsPageableQueryParams params) throws Exception {
        // When CrossCloudQueryUtils judges the requested cloud to be cross-cloud, nothing runs
        // locally. The params go into a map under a key matching this method's parameter name.
        // That map is sent with the resource names, the reflective result Type and the method name
        // "get", and the reply is cast to the paging result.
        if (CrossCloudQueryUtils.isCrossCloudQuery(params.getCloud())) {
            Type type = new TypeToken<DWPaginationListMapServiceResult>() {}.getType();
            String[] resourceNames = new String[] {"ISVUsageStatsOverviewQuery", "InCurrentCloud"};
            Map<String, Object> invokeParams = new HashMap<>();
            invokeParams.put("params", params);

            return (DWPaginationListMapServiceResult) CrossCloudQueryUtils
                .invokeOtherCloudCRUSCService(params.getCloud(), resourceNames, invokeParams, type, "get");
        }

        return getInCurrentCloud(params);
    }

    @Override
    public DWPaginationListMapServiceResult getInCurrentCloud(@Valid @NotNull UsageStatsPageableQueryParams params) throws Exception {
        // 设置为总览查询模式，强制不分组
        params.setOverviewQueryMode(true);
        // Clearing the group drops any time grouping, including one set by the period factories in
        // the shortcuts below. The time period must already be set, or this line throws
        // NullPointerException.
        params.getTimePeriod().setGroup(null);
        // Appends the tenant-id condition onto params, so the component below receives it along
        // with the overview settings.
        ISVUsageStatsOverviewQueryUtils.setISVQueryInfo(params);

        // 总览查询强制设置填充数据
        params.setFillZeroUsageIndicatorRow(true);
        return usageStatsAllIndicatorQueryComponent.get(params);
    }

    @Override
    public DWPaginationListMapServiceResult getToday(UsageStatsPageableQueryParams params) throws Exception {
        // Each shortcut discards the caller's period and routes through get, so the cross-cloud
        // check still applies. Here the period is built from the current instant.
        DateTimePeriod todayPeriod = DateTimePeriod.create(new Date());
        params.setTimePeriod(todayPeriod);

        return get(params);
    }

    @Override
    public DWPaginationListMapServiceResult getYesterday(UsageStatsPageableQueryParams params) throws Exception {
        params.setTimePeriod(TimePeriodUtils.createYesterdayPeriod());
        return get(params);
    }

    @Override
    public DWPaginationListMapServiceResult getPreviousSevenDays(UsageStatsPageableQueryParams params) throws Exception {
        params.setTimePeriod(TimePeriodUtils.createPreviousSevenDayRangeTimePeriod(new Date()));

        return get(params);
    }

    @Override
    public DWPaginationListMapServiceResult getMonth(int year, int month, UsageStatsPageableQueryParams params) throws Exception {
        params.setTimePeriod(TimePeriodUtils.createYearMonthTimePeriod(year, month));
        return get(params);
    }

    @Override
    public DWPaginationListMapServiceResult getYear(int year, UsageStatsPageableQueryParams params) throws Exception {
        params.setTimePeriod(TimePeriodUtils.createYearTimePeriod(year));

        return get(params);
    }

}
