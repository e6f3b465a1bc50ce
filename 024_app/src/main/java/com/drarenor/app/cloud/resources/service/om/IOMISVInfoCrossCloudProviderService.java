/*
 * Declares a cross-cloud update of ISV app info from a params object.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.cloud.resources.service.pojo.ISVInfoCrossCloudPutAppInfoParams;
import com.drarenor.app.service.AllowAnonymous;
import com.drarenor.app.service.DWService;
import com.drarenor.app.service.DWServiceResult;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

/**
 * CloudResources service IOMISVInfoCrossCloudProviderService, implemented by OMISVInfoCrossCloudProviderServiceImpl.
 */
public interface IOMISVInfoCrossCloudProviderService extends DWService {
    @AllowAnonymous
    DWServiceResult putAppInfo(@Valid @NotNull ISVInfoCrossCloudPutAppInfoParams params) throws Exception;
}
