/*
 * Declares a list of usage indicators for one ISV, narrowed by a filter on id or name.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.service.DWService;
import com.drarenor.app.service.DWServiceResult;

/**
 * CloudResources service IOMISVUsageIndicatorService, implemented by OMISVUsageIndicatorServiceImpl.
 */
public interface IOMISVUsageIndicatorService extends DWService {
    DWServiceResult getList(String isv, String idOrNameFilter) throws Exception;
}
