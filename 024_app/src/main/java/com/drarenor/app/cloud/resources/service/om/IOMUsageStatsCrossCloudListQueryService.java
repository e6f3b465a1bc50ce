/*
 * Declares the paged usage stats list served to another cloud.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.cloud.resources.dao.DWPaginationListMapServiceResult;
import com.drarenor.app.cloud.resources.service.pojo.UsageStatsPageableCrossCloudQueryParams;
import com.drarenor.app.service.AllowAnonymous;
import com.drarenor.app.service.DWService;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

/**
 * CloudResources service IOMUsageStatsCrossCloudListQueryService, implemented by OMUsageStatsCrossCloudListQueryServiceImpl.
 */
public interface IOMUsageStatsCrossCloudListQueryService extends DWService {
    @AllowAnonymous
    DWPaginationListMapServiceResult get(@Valid @NotNull UsageStatsPageableCrossCloudQueryParams params) throws Exception;
}
