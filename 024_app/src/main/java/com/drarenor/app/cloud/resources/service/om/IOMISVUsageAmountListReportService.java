/*
 * Declares an Excel export of ISV usage amounts that takes the same query params as the paged
 * list.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.cloud.resources.service.pojo.ISVUsageAmountPageableQueryParams;
import com.drarenor.app.service.DWService;

/**
 * CloudResources service IOMISVUsageAmountListReportService, implemented by OMISVUsageAmountListReportServiceImpl.
 */
public interface IOMISVUsageAmountListReportService extends DWService {
    /**
     * Returns a plain Object rather than a typed service result.
     */
    Object getExcel(ISVUsageAmountPageableQueryParams params) throws Exception;
}
