/*
 * Declares an Excel export of ISV costs for a cloud and area query.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.cloud.resources.service.pojo.CloudAreaISVCostQueryParams;
import com.drarenor.app.service.DWService;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

/**
 * CloudResources service IOMISVCostManagementListReportService, implemented by OMISVCostManagementListReportServiceImpl.
 */
public interface IOMISVCostManagementListReportService extends DWService {
    Object getExcel(@NotNull @Valid CloudAreaISVCostQueryParams params) throws Exception;
}
