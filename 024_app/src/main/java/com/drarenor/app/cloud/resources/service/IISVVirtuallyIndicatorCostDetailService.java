/*
 * Declares the ISV virtual-indicator cost services: put taking a data set, a year-month cost
 * request, a paged cost list, the SQL condition built from the list params, and an Excel export
 * for the same params.
 */
package com.drarenor.app.cloud.resources.service;

import com.drarenor.app.cloud.resources.dao.DWPaginationListMapServiceResult;
import com.drarenor.app.cloud.resources.service.pojo.VirtuallyIndicatorParams;
import com.drarenor.app.cloud.resources.service.pojo.cost.CloudAreaCostAccountingQueryParams;
import com.drarenor.app.dao.DWSqlInfo;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.service.DWService;
import com.drarenor.app.service.DWServiceResult;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

/**
 * CloudResources service IISVVirtuallyIndicatorCostDetailService, implemented by ISVVirtuallyIndicatorCostDetailServiceImpl.
 */
public interface IISVVirtuallyIndicatorCostDetailService extends DWService {
    Object put(DWDataSet dataSet) throws Exception;

    DWServiceResult postYearMonthCost(@Valid @NotNull VirtuallyIndicatorParams params) throws Exception;

    DWPaginationListMapServiceResult getList(@NotNull @Valid CloudAreaCostAccountingQueryParams params) throws Exception;

    /**
     * Unlike the other methods, it declares no checked exception and carries no validation marks
     * on its params.
     */
    DWSqlInfo getConditionSql(CloudAreaCostAccountingQueryParams params);

    Object getExcel(@NotNull @Valid CloudAreaCostAccountingQueryParams params) throws Exception;
}
