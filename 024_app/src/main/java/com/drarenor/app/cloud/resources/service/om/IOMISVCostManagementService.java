/*
 * Declares ISV cost management: listing costs for a cloud and area query, reading and updating per
 * year-month indicator lists, and saving edits from a data set.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.cloud.resources.service.pojo.CloudAreaISVCostQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.ISVCostYearMonthIndicatorUpdateParams;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.service.DWService;
import com.drarenor.app.service.DWServiceResult;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

/**
 * CloudResources service IOMISVCostManagementService, implemented by OMISVCostManagementServiceImpl.
 */
public interface IOMISVCostManagementService extends DWService {
    /**
     * Unlike getYearMonthIndicatorList, the same params type carries no constraint here, so
     * validation does not reject null.
     */
    DWServiceResult getList(CloudAreaISVCostQueryParams params) throws Exception;

    DWServiceResult getYearMonthIndicatorList(@NotNull @Valid CloudAreaISVCostQueryParams params) throws Exception;

    DWServiceResult putYearMonthIndicatorList(@NotNull @Valid ISVCostYearMonthIndicatorUpdateParams params) throws Exception;

    DWServiceResult put(DWDataSet dataSet) throws Exception;
}
