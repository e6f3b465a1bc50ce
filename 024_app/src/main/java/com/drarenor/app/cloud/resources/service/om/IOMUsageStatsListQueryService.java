/*
 * Declares paged usage stats queries for operators: by params, for today, yesterday, the previous
 * seven days, a month or a year, and grouped by tenant, with current-cloud variants of the general
 * and by-tenant queries.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.cloud.resources.dao.DWPaginationListMapServiceResult;
import com.drarenor.app.cloud.resources.service.pojo.UsageStatsPageableQueryParams;
import com.drarenor.app.service.DWService;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

/**
 * CloudResources service IOMUsageStatsListQueryService, implemented by OMUsageStatsListQueryServiceImpl.
 */
public interface IOMUsageStatsListQueryService extends DWService {
    DWPaginationListMapServiceResult get(@Valid @NotNull UsageStatsPageableQueryParams params) throws Exception;

    /**
     * CrossCloudQueryUtils gives IOMUsageStatsListQueryService/getInCurrentCloud as its example
     * call, built from OMUsageStatsListQuery, InCurrentCloud and the verb get, so a caller passing
     * those names stops reaching this method if it is renamed.
     */
    DWPaginationListMapServiceResult getInCurrentCloud(@Valid @NotNull UsageStatsPageableQueryParams params) throws Exception;

    DWPaginationListMapServiceResult getToday(UsageStatsPageableQueryParams params) throws Exception;

    DWPaginationListMapServiceResult getYesterday(UsageStatsPageableQueryParams params) throws Exception;

    DWPaginationListMapServiceResult getPreviousSevenDays(UsageStatsPageableQueryParams params) throws Exception;

    /**
     * year and month are primitive ints, so they cannot be null; only get, getInCurrentCloud and
     * the two by-tenant methods require non-null, validated params.
     */
    DWPaginationListMapServiceResult getMonth(int year, int month, UsageStatsPageableQueryParams params) throws Exception;

    DWPaginationListMapServiceResult getYear(int year, UsageStatsPageableQueryParams params) throws Exception;

    DWPaginationListMapServiceResult getByTenant(@Valid @NotNull UsageStatsPageableQueryParams params) throws Exception;

    DWPaginationListMapServiceResult getByTenantInCurrentCloud(@Valid @NotNull UsageStatsPageableQueryParams params) throws Exception;
}
