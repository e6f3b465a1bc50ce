/*
 * Declares an ISV usage amount check from params and an update of the monitor schedule, which
 * takes no arguments.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.cloud.resources.service.pojo.ISVUsageAmountCheckParams;
import com.drarenor.app.service.DWBaseServiceResult;
import com.drarenor.app.service.DWService;

import java.util.Map;

/**
 * CloudResources service IOMMonitorAlarmService, implemented by OMMonitorAlarmServiceImpl.
 */
public interface IOMMonitorAlarmService extends DWService {
    /**
     * The check params carry no validation constraint in this signature.
     */
    DWBaseServiceResult<Boolean, Map<String, Object>> postUsageAmountCheck(ISVUsageAmountCheckParams checkParams) throws Exception;

    Object putMonitorSchedule() throws Exception;
}
