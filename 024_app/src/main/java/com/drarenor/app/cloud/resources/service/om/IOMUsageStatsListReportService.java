/*
 * Declares the Excel exports of usage stats reports: one for any query parameters and one per
 * period shortcut (today, yesterday, previous seven days, a month, a year). Each returns an
 * untyped Object and may throw any Exception.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.cloud.resources.service.pojo.UsageStatsPageableQueryParams;
import com.drarenor.app.service.DWService;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

/**
 * CloudResources service IOMUsageStatsListReportService, implemented by OMUsageStatsListReportServiceImpl.
 */
public interface IOMUsageStatsListReportService extends DWService {
    Object getExcel(UsageStatsPageableQueryParams params) throws Exception;

    Object getTodayExcel(@Valid @NotNull UsageStatsPageableQueryParams params) throws Exception;

    Object getYesterdayExcel(@Valid @NotNull UsageStatsPageableQueryParams params) throws Exception;

    Object getPreviousSevenDaysExcel(@Valid @NotNull UsageStatsPageableQueryParams params) throws Exception;

    /**
     * year and month are primitive ints, so they are always present; this signature does not
     * constrain their range.
     */
    Object getMonthExcel(@NotNull int year, @NotNull int month, @Valid @NotNull UsageStatsPageableQueryParams params) throws Exception;

    Object getYearExcel(@NotNull int year, @Valid @NotNull UsageStatsPageableQueryParams params) throws Exception;
}
