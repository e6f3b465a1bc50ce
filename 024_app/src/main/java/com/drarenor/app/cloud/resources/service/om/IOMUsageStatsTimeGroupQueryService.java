/*
 * Declares the usage-statistics queries for one indicator, each returning rows as a
 * DWQueryListMapServiceResult: a plain get, a current-cloud variant, today, yesterday, the
 * previous seven days, a given month and a given year. The interface is @Validated and its
 * parameters carry constraint annotations. So when Spring method validation is active, a null
 * indicator id or params is rejected, and the params object's own constraints are checked before
 * an implementation runs.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.cloud.resources.dao.DWQueryListMapServiceResult;
import com.drarenor.app.cloud.resources.service.pojo.UsageStatsQueryParams;
import com.drarenor.app.service.DWService;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import org.springframework.validation.annotation.Validated;

@Validated
public interface IOMUsageStatsTimeGroupQueryService extends DWService {
    DWQueryListMapServiceResult get(@NotNull String indicatorId, @Valid @NotNull UsageStatsQueryParams params) throws Exception;

    DWQueryListMapServiceResult getInCurrentCloud(@NotNull String indicatorId, @Valid @NotNull UsageStatsQueryParams params) throws Exception;

    DWQueryListMapServiceResult getToday(@NotNull String indicatorId, @Valid @NotNull UsageStatsQueryParams params) throws Exception;

    DWQueryListMapServiceResult getYesterday(@NotNull String indicatorId, @Valid @NotNull UsageStatsQueryParams params) throws Exception;

    DWQueryListMapServiceResult getPreviousSevenDays(@NotNull String indicatorId, @Valid @NotNull UsageStatsQueryParams params) throws Exception;

    DWQueryListMapServiceResult getMonth(@NotNull String indicatorId, @NotNull int year, @NotNull int month, @Valid @NotNull UsageStatsQueryParams params) throws Exception;

    DWQueryListMapServiceResult getYear(@NotNull String indicatorId, @NotNull int year, @Valid @NotNull UsageStatsQueryParams params) throws Exception;
}
