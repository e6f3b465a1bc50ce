/*
 * Declares updates of ISV app info for a set of app ids, either in general or only in this cloud.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.service.DWService;
import com.drarenor.app.service.DWServiceResult;

import java.util.LinkedHashSet;

/**
 * CloudResources service IOMISVInfoProviderService, implemented by OMISVInfoProviderServiceImpl.
 */
public interface IOMISVInfoProviderService extends DWService {
    /**
     * A LinkedHashSet keeps the ids unique and in insertion order.
     */
    DWServiceResult putAppInfo(LinkedHashSet<String> appIdUpdateList) throws Exception;

    DWServiceResult putAppInfoInSelfCloud(LinkedHashSet<String> appIdUpdateList) throws Exception;
}
