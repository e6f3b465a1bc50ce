/*
 * Declares the ISV usage queries of one indicator grouped by time, each answering a list of rows
 * rather than a page. Like the overview service, it offers today, yesterday, the previous seven
 * days, a month or a year.
 */
package com.drarenor.app.cloud.resources.service;

import com.drarenor.app.cloud.resources.dao.DWQueryListMapServiceResult;
import com.drarenor.app.cloud.resources.service.pojo.UsageStatsQueryParams;
import com.drarenor.app.service.DWService;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

/**
 * CloudResources service IISVUsageStatsTimeGroupQueryService, implemented by ISVUsageStatsTimeGroupQueryServiceImpl.
 */
public interface IISVUsageStatsTimeGroupQueryService extends DWService {
    DWQueryListMapServiceResult get(String indicatorId, UsageStatsQueryParams params) throws Exception;

    DWQueryListMapServiceResult getInCurrentCloud(@NotNull String indicatorId, @Valid @NotNull UsageStatsQueryParams params) throws Exception;

    DWQueryListMapServiceResult getToday(String indicatorId, UsageStatsQueryParams params) throws Exception;

    DWQueryListMapServiceResult getYesterday(String indicatorId, UsageStatsQueryParams params) throws Exception;

    DWQueryListMapServiceResult getPreviousSevenDays(String indicatorId, UsageStatsQueryParams params) throws Exception;

    DWQueryListMapServiceResult getMonth(String indicatorId, int year, int month, UsageStatsQueryParams params) throws Exception;

    DWQueryListMapServiceResult getYear(String indicatorId, int year, UsageStatsQueryParams params) throws Exception;
}
