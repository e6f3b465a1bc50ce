/*
 * Serves per-indicator usage statistics for the current tenant, broken down by time group. Period
 * shortcuts set a time period on the caller's params and call get. get forwards to another cloud
 * through CrossCloudQueryUtils when the cloud is judged cross-cloud, and otherwise runs
 * getInCurrentCloud. getInCurrentCloud adds the tenant-id condition and passes the indicator id
 * and params to UsageStatsTimeGroupQueryComponent. Unlike the overview service, it keeps the
 * period's grouping rather than clearing it, and it changes the caller's params in place.
 */
package com.drarenor.app.cloud.resources.service.impl;

import com.drarenor.app.cloud.resources.dao.DWQueryListMapServiceResult;
import com.drarenor.app.cloud.resources.service.IISVUsageStatsCrossCloudTimeGroupQueryService;
import com.drarenor.app.cloud.resources.service.IISVUsageStatsTimeGroupQueryService;
import com.drarenor.app.cloud.resources.service.component.UsageStatsTimeGroupQueryComponent;
import com.drarenor.app.cloud.resources.service.pojo.UsageStatsQueryParams;
import com.drarenor.app.cloud.resources.service.time.DateTimePeriod;
import com.drarenor.app.cloud.resources.service.time.TimeGroup;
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

@Service("ISVUsageStatsTimeGroupQueryServiceImpl")
public class ISVUsageStatsTimeGroupQueryServiceImpl implements IISVUsageStatsTimeGroupQueryService {

    @Autowired
    private UsageStatsTimeGroupQueryComponent usageStatsTimeGroupQueryComponent;

    @Lazy
    @Autowired
    private IISVUsageStatsCrossCloudTimeGroupQueryService crossCloudGroupQueryService;

    @Override
    public DWQueryListMapServiceResult get(String indicatorId, UsageStatsQueryParams params) throws Exception {
        // In the cross-cloud case, indicatorId and params go into the map under keys matching this
        // method's parameter names. They are sent with the resource names, the reflective result
        // Type and the method name "get", and the reply is cast to the list result.
        if (CrossCloudQueryUtils.isCrossCloudQuery(params.getCloud())) {
            Type type = new TypeToken<DWQueryListMapServiceResult>() {}.getType();
            String[] resourceNames = new String[] {"ISVUsageStatsTimeGroupQuery", "InCurrentCloud"};
            Map<String, Object> invokeParams = new HashMap<>();
            invokeParams.put("indicatorId", indicatorId);
            invokeParams.put("params", params);

            return (DWQueryListMapServiceResult) CrossCloudQueryUtils
                .invokeOtherCloudCRUSCService(params.getCloud(), resourceNames, invokeParams, type, "get");
        }

        return getInCurrentCloud(indicatorId, params);
    }

    @Override
    public DWQueryListMapServiceResult getInCurrentCloud(@NotNull String indicatorId, @Valid @NotNull UsageStatsQueryParams params) throws Exception {
        // Only the tenant filter is added here. Grouping and the other settings stay as the caller
        // or the period shortcut left them, unlike the overview path, which forces ungrouped
        // overview mode.
        ISVUsageStatsOverviewQueryUtils.setISVQueryInfo(params);
        return usageStatsTimeGroupQueryComponent.get(indicatorId, params);
    }

    @Override
    public DWQueryListMapServiceResult getToday(String indicatorId, UsageStatsQueryParams params) throws Exception {
        // The shortcuts overwrite the caller's time period, built here from the current instant,
        // and go through get so the cross-cloud check still runs.
        params.setTimePeriod(DateTimePeriod.create(new Date()));
        return get(indicatorId, params);
    }

    @Override
    public DWQueryListMapServiceResult getYesterday(String indicatorId, UsageStatsQueryParams params) throws Exception {
        params.setTimePeriod(TimePeriodUtils.createYesterdayPeriod());
        return get(indicatorId, params);
    }

    @Override
    public DWQueryListMapServiceResult getPreviousSevenDays(String indicatorId, UsageStatsQueryParams params) throws Exception {
        params.setTimePeriod(TimePeriodUtils.createPreviousSevenDayRangeTimePeriod(new Date()));
        // Forcing Day grouping splits the seven-day range into daily buckets. The other shortcuts
        // keep whatever group their period factory sets.
        params.getTimePeriod().setGroup(TimeGroup.Day);
        return get(indicatorId, params);
    }

    @Override
    public DWQueryListMapServiceResult getMonth(String indicatorId, int year, int month, UsageStatsQueryParams params) throws Exception {
        params.setTimePeriod(TimePeriodUtils.createYearMonthTimePeriod(year, month));
        return get(indicatorId, params);
    }

    @Override
    public DWQueryListMapServiceResult getYear(String indicatorId, int year, UsageStatsQueryParams params) throws Exception {
        params.setTimePeriod(TimePeriodUtils.createYearTimePeriod(year));
        return get(indicatorId, params);
    }
}
