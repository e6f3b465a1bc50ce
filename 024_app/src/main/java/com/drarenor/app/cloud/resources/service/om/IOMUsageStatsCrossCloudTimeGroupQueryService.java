/*
 * Declares a usage stats query grouped by time for one indicator, served to another cloud.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.cloud.resources.dao.DWQueryListMapServiceResult;
import com.drarenor.app.cloud.resources.service.pojo.UsageStatsCrossCloudQueryParams;
import com.drarenor.app.service.AllowAnonymous;
import com.drarenor.app.service.DWService;

/**
 * CloudResources service IOMUsageStatsCrossCloudTimeGroupQueryService, implemented by OMUsageStatsCrossCloudTimeGroupQueryServiceImpl.
 */
public interface IOMUsageStatsCrossCloudTimeGroupQueryService extends DWService {
    @AllowAnonymous
    DWQueryListMapServiceResult get(String indicatorId, UsageStatsCrossCloudQueryParams params) throws Exception;
}
