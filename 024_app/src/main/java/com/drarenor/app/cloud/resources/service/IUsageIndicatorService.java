/*
 * Declares usage indicator lookups (all, a brief list, by a set of ids, status by type, per cloud)
 * and triggers for one indicator's calculate, collect, sync and clear jobs, plus usage amount
 * checking, anomaly detection and tenant balance jobs.
 */
package com.drarenor.app.cloud.resources.service;

import com.drarenor.app.service.DWService;
import com.drarenor.app.service.DWServiceResult;

import java.util.Set;

/**
 * CloudResources service IUsageIndicatorService, implemented by UsageIndicatorServiceImpl.
 */
public interface IUsageIndicatorService extends DWService {
    DWServiceResult getList();

    DWServiceResult getSimpleInfoList();

    DWServiceResult get(Set<String> ids);

    DWServiceResult getStatus(Set<String> ids, String statusType);

    DWServiceResult getCloudInfo(String cloud);

    DWServiceResult postCalculateJob(String id) throws Exception;

    DWServiceResult postCollectJob(String id) throws Exception;

    DWServiceResult postSyncDataJob(String id) throws Exception;

    DWServiceResult postClearJob(String id) throws Exception;

    DWServiceResult postUsageAmountCheckingJob(String area, String time) throws Exception;

    /**
     * year and month are primitive ints, so both must always be given.
     */
    DWServiceResult postAnomalyDetection(int year, int month) throws Exception;

    DWServiceResult postUpdateTenantBalanceJob(String frequencyType, String time) throws Exception;
}
