/*
 * Declares two cost accounting list exports: one for cloud-area cost accounting and one for the
 * all-resource form. Each returns an untyped Object.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.cloud.resources.service.pojo.cost.AllResourceCloudAreaCostAccountingQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.cost.CloudAreaCostAccountingQueryParams;
import com.drarenor.app.service.DWService;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

public interface IOMCostAccountingListReportService extends DWService {
    Object getExcel(@NotNull @Valid CloudAreaCostAccountingQueryParams params) throws Exception;

    Object getResourceExcel(@NotNull @Valid AllResourceCloudAreaCostAccountingQueryParams params) throws Exception;
}
