/*
 * Declares operator upkeep of usage indicators and their primary records: listing primaries, paged
 * and full listing, fetching by object ids, and create, update and delete for both.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.cloud.resources.service.pojo.UsageIndicatorPageableQueryParams;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.service.DWService;
import com.drarenor.app.service.DWServiceResult;

import java.util.List;

/**
 * CloudResources service IOMUsageIndicatorService, implemented by OMUsageIndicatorServiceImpl.
 */
public interface IOMUsageIndicatorService extends DWService {
    DWServiceResult getPrimaryList() throws Exception;

    DWServiceResult getList(UsageIndicatorPageableQueryParams queryInfo) throws Exception;

    /**
     * get takes a List of Object ids, while both deletes take a List of String.
     */
    DWServiceResult get(List<Object> oids) throws Exception;

    DWServiceResult getAll() throws Exception;

    DWServiceResult postPrimary(DWDataSet dataSet) throws Exception;

    DWServiceResult putPrimary(DWDataSet dataSet) throws Exception;

    DWServiceResult deletePrimary(List<String> oids) throws Exception;

    /**
     * These create, update and delete methods match IOMUsageIndicatorCrossCloudService method for
     * method, which returns maps instead.
     */
    DWServiceResult post(DWDataSet dataSet) throws Exception;

    DWServiceResult put(DWDataSet dataSet) throws Exception;

    DWServiceResult delete(List<String> oids) throws Exception;
}
