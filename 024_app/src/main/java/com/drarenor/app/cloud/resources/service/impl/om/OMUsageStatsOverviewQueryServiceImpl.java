/*
 * Answers usage-overview queries for a time period, either here or by forwarding to another cloud.
 * Each period shortcut writes a time period into the caller's params and calls get. get checks
 * user authority, then either sends the params to another cloud under the resource names
 * OMUsageStatsOverviewQuery and InCurrentCloud or runs getInCurrentCloud here. The local path
 * turns on overview mode and zero-usage row filling before passing the params to the all-indicator
 * query component. Every step changes the caller's params object in place, so a reused object
 * keeps the last period and flags.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.dao.DWPaginationListMapServiceResult;
import com.drarenor.app.cloud.resources.service.AuthorizationUtils;
import com.drarenor.app.cloud.resources.service.component.UsageStatsAllIndicatorQueryComponent;
import com.drarenor.app.cloud.resources.service.impl.CrossCloudQueryUtils;
import com.drarenor.app.cloud.resources.service.om.IOMUsageStatsCrossCloudOverviewQueryService;
import com.drarenor.app.cloud.resources.service.om.IOMUsageStatsOverviewQueryService;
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

/**
 * 消耗总览查询服务实现
 */
@Service("OMUsageStatsOverviewQueryServiceImpl")
public class OMUsageStatsOverviewQueryServiceImpl implements IOMUsageStatsOverviewQueryService {
    @Autowired
    private UsageStatsAllIndicatorQueryComponent usageStatsAllIndicatorQueryComponent;

    @Lazy
    @Autowired
    private IOMUsageStatsCrossCloudOverviewQueryService iomUsageStatsCrossCloudOverviewQueryService;

    @Override
    public DWPaginationListMapServiceResult get(@Valid @NotNull UsageStatsPageableQueryParams params) throws Exception {
        // The check runs before the cloud branch, so forwarded and local queries both go through
        // it.
        AuthorizationUtils.checkDrarenorUserAuthority();
        if (CrossCloudQueryUtils.isCrossCloudQuery(params.getCloud())) {
            // The Gson TypeToken supplies the reflective result type handed to the cross-cloud
            // call, and the cast on the return depends on that call producing this type.
            Type type = new TypeToken<DWPaginationListMapServiceResult>() {}.getType();
            String[] resourceNames = new String[2];
            resourceNames[0] = "OMUsageStatsOverviewQuery";
            resourceNames[1] = "InCurrentCloud";
            Map<String, Object> invokeParams = new HashMap<>();
            // Only the params object is forwarded; the remote method name "get" is passed as a
            // separate argument.
            invokeParams.put("params", params);
            return (DWPaginationListMapServiceResult) CrossCloudQueryUtils.invokeOtherCloudCRUSCService(params.getCloud(), resourceNames, invokeParams, type, "get");
        }
        return this.getInCurrentCloud(params);
    }

    @Override
    public DWPaginationListMapServiceResult getInCurrentCloud(@Valid @NotNull UsageStatsPageableQueryParams params) throws Exception {
        // 设置为概要查询模式
        params.setOverviewQueryMode(true);
        // Both flags are written onto the caller's object, not a copy, before delegation.
        params.setFillZeroUsageIndicatorRow(true);
        return this.usageStatsAllIndicatorQueryComponent.get(params);
    }

    @Override
    public DWPaginationListMapServiceResult getToday(UsageStatsPageableQueryParams params) throws Exception {
        // Today is taken from the clock at call time.
        DateTimePeriod todayPeriod = DateTimePeriod.create(new Date());
        params.setTimePeriod(todayPeriod);
        return this.get(params);
    }

    @Override
    public DWPaginationListMapServiceResult getYesterday(UsageStatsPageableQueryParams params) throws Exception {
        params.setTimePeriod(TimePeriodUtils.createYesterdayPeriod());
        return this.get(params);
    }

    @Override
    public DWPaginationListMapServiceResult getPreviousSevenDays(UsageStatsPageableQueryParams params) throws Exception {
        params.setTimePeriod(TimePeriodUtils.createPreviousSevenDayRangeTimePeriod(new Date()));
        return this.get(params);
    }

    @Override
    public DWPaginationListMapServiceResult getMonth(int year, int month, UsageStatsPageableQueryParams params) throws Exception {
        // year and month are passed on as given; no range check happens here.
        params.setTimePeriod(TimePeriodUtils.createYearMonthTimePeriod(year, month));
        return this.get(params);
    }

    @Override
    public DWPaginationListMapServiceResult getYear(int year, UsageStatsPageableQueryParams params) throws Exception {
        params.setTimePeriod(TimePeriodUtils.createYearTimePeriod(year));
        return this.get(params);
    }
}
