/*
 * Declares the paged ISV usage amount list served to another cloud.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.cloud.resources.dao.DWPaginationListMapServiceResult;
import com.drarenor.app.cloud.resources.service.pojo.ISVUsageAmountPageableCrossCloudQueryParams;
import com.drarenor.app.service.AllowAnonymous;
import com.drarenor.app.service.DWService;

/**
 * CloudResources service IOMISVUsageAmountCrossCloudService, implemented by OMISVUsageAmountCrossCloudServiceImpl.
 */
public interface IOMISVUsageAmountCrossCloudService extends DWService {
    @AllowAnonymous
    DWPaginationListMapServiceResult getList(ISVUsageAmountPageableCrossCloudQueryParams params) throws Exception;
}
