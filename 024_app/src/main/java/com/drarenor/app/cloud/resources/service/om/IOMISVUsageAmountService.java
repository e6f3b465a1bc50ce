/*
 * Declares the paged ISV usage amount list, both in general and limited to the current cloud.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.cloud.resources.dao.DWPaginationListMapServiceResult;
import com.drarenor.app.cloud.resources.service.pojo.ISVUsageAmountPageableQueryParams;
import com.drarenor.app.service.DWService;

/**
 * CloudResources service IOMISVUsageAmountService, implemented by OMISVUsageAmountServiceImpl.
 */
public interface IOMISVUsageAmountService extends DWService {
    DWPaginationListMapServiceResult getList(ISVUsageAmountPageableQueryParams params) throws Exception;

    /**
     * CrossCloudQueryUtils builds a method name from the HTTP verb plus a suffix such as
     * InCurrentCloud, so this name is reachable that way.
     */
    DWPaginationListMapServiceResult getListInCurrentCloud(ISVUsageAmountPageableQueryParams params) throws Exception;
}
