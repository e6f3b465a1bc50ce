/*
 * Declares upkeep of partitions for one indicator: adding or deleting the current one, one for a
 * given date, ones for coming days, or ones before a count of days.
 */
package com.drarenor.app.cloud.resources.service;

import com.drarenor.app.service.DWService;
import com.drarenor.app.service.DWServiceResult;

import java.util.Date;

/**
 * CloudResources service IPartitionService, implemented by PartitionServiceImpl.
 */
public interface IPartitionService extends DWService {
    DWServiceResult addPatition(String indicatorId);

    DWServiceResult addPatitionAssignDate(String indicatorId, Date date);

    DWServiceResult addPatitionNextDays(String indicatorId, int days);

    DWServiceResult deletePatition(String indicatorId);

    DWServiceResult deletePatitionAssignDate(String indicatorId, Date date);

    /**
     * days is a boxed Integer here, so a caller can pass null, unlike the primitive int of
     * addPatitionNextDays.
     */
    DWServiceResult deletePreDays(String indicatorId, Integer days);
}
