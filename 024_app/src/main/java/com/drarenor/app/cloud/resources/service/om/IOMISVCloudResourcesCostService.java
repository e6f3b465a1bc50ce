/*
 * Declares operations on ISV cloud resource costs: saving and updating rows from a data set, paged
 * listing, tenant info per year and month, deleting by object ids, file upload and download
 * feeding a batch import with its history and statuses, year-month totals, posting bills from
 * goods orders, a cost share build for a year-month and a cost summary per cloud.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.cloud.resources.dao.DWPaginationListMapServiceResult;
import com.drarenor.app.cloud.resources.service.pojo.ISVCRBatchHistoryPageableQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.ISVCloudResourcesCostPageableQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.isv.GoodsOrdersVo;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.service.DWBaseServiceResult;
import com.drarenor.app.service.DWService;
import com.drarenor.app.service.DWServiceResult;

import java.util.List;
import java.util.Map;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

/**
 * CloudResources service IOMISVCloudResourcesCostService, implemented by OMISVCloudResourcesCostServiceImpl.
 */
public interface IOMISVCloudResourcesCostService extends DWService {
    DWServiceResult post(DWDataSet dataSet) throws Exception;

    Object put(DWDataSet dataSet) throws Exception;

    DWPaginationListMapServiceResult getList( ISVCloudResourcesCostPageableQueryParams params) throws Exception;

    DWServiceResult getTenantInfo(@NotNull Integer year, @NotNull Integer month) throws Exception;

    Object delete(List<Object> oids) throws Exception;

    Object postFile() throws Exception;

    Object getFile(String fileId) throws Exception;

    DWServiceResult postBatch(String fileId) throws Exception;

    Object getBatchHistoryList(ISVCRBatchHistoryPageableQueryParams params) throws Exception;

    DWBaseServiceResult<Boolean, List<Map<String, Object>>> getBatchStatusList() throws Exception;

    /**
     * Here year and month are primitive ints, so unlike getTenantInfo they cannot be null.
     */
    DWBaseServiceResult<Boolean, List<Map<String, Object>>> getYearMonthTotalList(int year, int month) throws Exception;

    DWServiceResult postCloudResourceBills(@NotNull @Valid List<GoodsOrdersVo> goods) throws Exception;

    DWServiceResult getCloudResourceList(@NotNull ISVCloudResourcesCostPageableQueryParams params) throws Exception;

    /**
     * Unlike every other method here, this one declares no checked exception.
     */
    DWServiceResult postCloudResourceCostShareBuild(@NotNull String yearMonth);

    DWServiceResult getCostSummaryByCloud(@NotNull String isv, @NotNull String yearMonth, @NotNull String area) throws Exception;
}
