/*
 * Declares the available usage amount service: a get and a postSync, each paired with an
 * InCurrentCloud variant. All four take AvailableUsageAmountSyncParams, return a base service
 * result and may throw checked exceptions.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.cloud.resources.service.pojo.AvailableUsageAmountSyncParams;
import com.drarenor.app.service.DWBaseServiceResult;
import com.drarenor.app.service.DWService;

public interface IOMAvailableUsageAmountService extends DWService {

    DWBaseServiceResult get(AvailableUsageAmountSyncParams params) throws Exception;

    DWBaseServiceResult getInCurrentCloud(AvailableUsageAmountSyncParams params) throws Exception;

    DWBaseServiceResult postSync(AvailableUsageAmountSyncParams params) throws Exception;

    DWBaseServiceResult postSyncInCurrentCloud(AvailableUsageAmountSyncParams params) throws Exception;

}
