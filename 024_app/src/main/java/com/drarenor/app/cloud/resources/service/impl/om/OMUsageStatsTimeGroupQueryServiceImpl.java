/*
 * Answers usage queries for one indicator grouped by time, either here or by forwarding to another
 * cloud. Each period shortcut writes a time period into the caller's params and calls get. get
 * checks user authority, then either forwards the indicator id and params to another cloud under
 * the resource names OMUsageStatsTimeGroupQuery and InCurrentCloud or runs getInCurrentCloud here.
 * The local path passes both arguments unchanged to the time-group query component. Only the
 * previous-seven-days shortcut sets a grouping itself; the others keep whatever grouping the
 * created period carries.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.dao.DWQueryListMapServiceResult;
import com.drarenor.app.cloud.resources.service.AuthorizationUtils;
import com.drarenor.app.cloud.resources.service.component.UsageStatsTimeGroupQueryComponent;
import com.drarenor.app.cloud.resources.service.impl.CrossCloudQueryUtils;
import com.drarenor.app.cloud.resources.service.om.IOMUsageStatsCrossCloudTimeGroupQueryService;
import com.drarenor.app.cloud.resources.service.om.IOMUsageStatsTimeGroupQueryService;
import com.drarenor.app.cloud.resources.service.pojo.UsageStatsQueryParams;
import com.drarenor.app.cloud.resources.service.time.DateTimePeriod;
import com.drarenor.app.cloud.resources.service.time.RangeTimePeriod;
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
import org.springframework.stereotype.Service;

/**
 * 消耗按时间段分组查询服务实现
 */
@SuppressWarnings("Duplicates")
@Service("OMUsageStatsGroupQueryServiceImpl")
public class OMUsageStatsTimeGroupQueryServiceImpl implements IOMUsageStatsTimeGroupQueryService {
    @Autowired
    private UsageStatsTimeGroupQueryComponent usageStatsTimeGroupQueryComponent;

    @Autowired
    private IOMUsageStatsCrossCloudTimeGroupQueryService iomUsageStatsCrossCloudTimeGroupQueryService;

    @Override
    public DWQueryListMapServiceResult get(String indicatorId, UsageStatsQueryParams params) throws Exception {
        // Authority is checked before the cloud branch, so forwarded and local queries both pass
        // through it.
        AuthorizationUtils.checkDrarenorUserAuthority();
        if (CrossCloudQueryUtils.isCrossCloudQuery(params.getCloud())) {
            Type type = new TypeToken<DWQueryListMapServiceResult>() {}.getType();
            String[] resourceNames = new String[2];
            resourceNames[0] = "OMUsageStatsTimeGroupQuery";
            resourceNames[1] = "InCurrentCloud";
            Map<String, Object> invokeParams = new HashMap<>();
            // Both method arguments go into the map by name, indicatorId and params, and the
            // remote method name "get" is passed separately.
            invokeParams.put("indicatorId", indicatorId);
            invokeParams.put("params", params);
            return (DWQueryListMapServiceResult) CrossCloudQueryUtils.invokeOtherCloudCRUSCService(params.getCloud(), resourceNames, invokeParams, type, "get");
        }
        return this.getInCurrentCloud(indicatorId,params);
    }

    @Override
    public DWQueryListMapServiceResult getInCurrentCloud(@NotNull String indicatorId, @Valid @NotNull UsageStatsQueryParams params) throws Exception {
        // Unlike the overview service, no query-mode flags are set here, so the params reach the
        // component as the caller left them.
        return this.usageStatsTimeGroupQueryComponent.get(indicatorId, params);
    }

    @Override
    public DWQueryListMapServiceResult getToday(String indicatorId, UsageStatsQueryParams params) throws Exception {
        // finalParams is the same object as params, not a copy. Setting the period therefore
        // changes the caller's params, and the later call with params sees the new period.
        UsageStatsQueryParams finalParams = params;
        finalParams.setTimePeriod(DateTimePeriod.create(new Date()));
        return this.get(indicatorId, params);
    }

    @Override
    public DWQueryListMapServiceResult getYesterday(String indicatorId, UsageStatsQueryParams params) throws Exception {
        UsageStatsQueryParams finalParams = params;
        finalParams.setTimePeriod(TimePeriodUtils.createYesterdayPeriod());
        return this.get(indicatorId, params);
    }

    @Override
    public DWQueryListMapServiceResult getPreviousSevenDays(String indicatorId, UsageStatsQueryParams params) throws Exception {
        // The range is built from the clock at call time, and the Day group is set on the period
        // before it is attached to params.
        RangeTimePeriod timePeriod = TimePeriodUtils.createPreviousSevenDayRangeTimePeriod(new Date());
        // 设置以日为分组
        timePeriod.setGroup(TimeGroup.Day);
        params.setTimePeriod(timePeriod);
        return this.get(indicatorId, params);
    }

    @Override
    public DWQueryListMapServiceResult getMonth(String indicatorId, int year, int month, UsageStatsQueryParams params) throws Exception {
        UsageStatsQueryParams finalParams = params;
        // year and month are passed on as given; no range check happens in this class.
        finalParams.setTimePeriod(TimePeriodUtils.createYearMonthTimePeriod(year, month));
        return this.get(indicatorId, params);
    }

    @Override
    public DWQueryListMapServiceResult getYear(String indicatorId, int year, UsageStatsQueryParams params) throws Exception {
        UsageStatsQueryParams finalParams = params;
        finalParams.setTimePeriod(TimePeriodUtils.createYearTimePeriod(year));
        return this.get(indicatorId, params);
    }
}
