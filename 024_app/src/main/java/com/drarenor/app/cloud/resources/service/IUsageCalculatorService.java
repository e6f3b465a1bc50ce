/*
 * Declares usage statistics calculation: a calculation from request params, a run for one
 * indicator on a given date and area, and queries of today's figures and of figures grouped by
 * time for one indicator.
 */
package com.drarenor.app.cloud.resources.service;

import com.drarenor.app.cloud.resources.dao.DWQueryListMapServiceResult;
import com.drarenor.app.cloud.resources.service.pojo.UsageStatsCalculateParams;
import com.drarenor.app.cloud.resources.service.pojo.UsageStatsQueryParams;
import com.drarenor.app.service.DWBaseServiceResult;
import com.drarenor.app.service.DWService;

import java.util.Map;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

/**
 * CloudResources service IUsageCalculatorService, implemented by UsageCalculatorServiceImpl.
 */
public interface IUsageCalculatorService extends DWService {
    DWBaseServiceResult<Boolean, Map<String, Object>> post(@Valid @NotNull UsageStatsCalculateParams calculateParams) throws Exception;

    DWBaseServiceResult<Boolean, Map<String, Object>> postAssignDate(@NotNull String indicatorId, String date, String area) throws Exception;

    /**
     * Unlike postTimeGroup, neither argument carries a constraint here, so null query params are
     * not rejected by validation.
     */
    DWQueryListMapServiceResult postToday(String indicatorId, UsageStatsQueryParams queryParam) throws Exception;

    DWQueryListMapServiceResult postTimeGroup(@NotNull String indicatorId, @Valid @NotNull UsageStatsQueryParams queryParams) throws Exception;
}
