/*
 * Declares two statistics queries on general service invocations. Both take the same parameters
 * (usage date, event sources, whether GET counts) and answer a DWBaseServiceResult of a Boolean
 * and a map; the second is the current-cloud variant.
 */
package com.drarenor.app.cloud.resources.service.sys;

import com.drarenor.app.cloud.resources.service.pojo.pojo.GeneralServiceInvocationStatisticsParams;
import com.drarenor.app.service.DWBaseServiceResult;
import com.drarenor.app.service.DWService;

import java.util.Map;

/**
 * CloudResources service IGeneralServiceInvocationService, implemented by GeneralServiceInvocationServiceImpl.
 */
public interface IGeneralServiceInvocationService extends DWService {
    DWBaseServiceResult<Boolean, Map<String, Object>> getStatistics(GeneralServiceInvocationStatisticsParams params) throws Exception;

    DWBaseServiceResult<Boolean, Map<String, Object>> getStatisticsInCurrentCloud( GeneralServiceInvocationStatisticsParams params) throws Exception;
}
