/*
 * Declares create, update and delete of usage indicators and of their primary records for a
 * cross-cloud caller, taking data sets or object id lists.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.service.DWService;

import java.util.List;
import java.util.Map;

/**
 * CloudResources service IOMUsageIndicatorCrossCloudService, implemented by OMUsageIndicatorCrossCloudServiceImpl.
 */
public interface IOMUsageIndicatorCrossCloudService extends DWService {
    /**
     * Each result is a plain map, where IOMUsageIndicatorService returns DWServiceResult for the
     * same operations.
     */
    Map<String,Object> postPrimary(DWDataSet dataSet) throws Exception;

    Map<String,Object> putPrimary(DWDataSet dataSet) throws Exception;

    Map<String,Object> deletePrimary(List<String> oids) throws Exception;

    Map<String,Object> post(DWDataSet dataSet) throws Exception;

    Map<String,Object> put(DWDataSet dataSet) throws Exception;

    Map<String,Object> delete(List<String> oids) throws Exception;
}
