/*
 * Declares syncing of usage details over JDBC for one indicator and area, per hour or per day,
 * plus reading and reloading the sync configurations.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.cloud.resources.indicator.sync.SyncDataInfo;
import com.drarenor.app.service.DWBaseServiceResult;
import com.drarenor.app.service.DWService;

import java.util.List;
import java.util.Map;

/**
 * CloudResources service IOMUsageDetailsJdbcSyncService, implemented by OMUsageDetailsJdbcSyncServiceImpl.
 */
public interface IOMUsageDetailsJdbcSyncService extends DWService {
    DWBaseServiceResult<Boolean, Map<String, Object>> post(String indicatorId, String area, String dateHour) throws Exception;

    DWBaseServiceResult<Boolean, Map<String, Object>> postByDay(String indicatorId, String area, String dateHour) throws Exception;

    /**
     * These two methods declare no checked exception, and reloadConfigurations returns the raw
     * DWBaseServiceResult type.
     */
    List<SyncDataInfo> getAllSyncConfigurations();

    DWBaseServiceResult reloadConfigurations();
}
