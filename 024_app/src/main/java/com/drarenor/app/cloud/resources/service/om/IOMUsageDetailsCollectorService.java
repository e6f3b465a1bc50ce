/*
 * Declares collection of usage details for one indicator and area, either for one hour or for a
 * whole day.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.service.DWBaseServiceResult;
import com.drarenor.app.service.DWService;

import java.util.Map;

/**
 * CloudResources service IOMUsageDetailsCollectorService, implemented by OMUsageDetailsCollectServiceImpl.
 */
public interface IOMUsageDetailsCollectorService extends DWService {
    /**
     * dateHour and area are plain, unconstrained strings in this signature.
     */
    DWBaseServiceResult<Boolean, Map<String, Object>> post(String indicatorId, String area, String dateHour) throws Exception;

    DWBaseServiceResult<Boolean, Map<String, Object>> postByDay(String indicatorId, String area,String date) throws Exception;
}
