/*
 * Declares the cross-cloud contract for available usage amounts: a sync post and a get. Both take
 * the same sync parameters and return a base service result.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.cloud.resources.service.pojo.AvailableUsageAmountCrossCloudSyncParams;
import com.drarenor.app.service.AllowAnonymous;
import com.drarenor.app.service.DWBaseServiceResult;
import com.drarenor.app.service.DWService;

public interface IOMAvailableUsageAmountCrossCloudService extends DWService {

    @AllowAnonymous
    DWBaseServiceResult postSync(AvailableUsageAmountCrossCloudSyncParams params) throws Exception;

    @AllowAnonymous
    DWBaseServiceResult get(AvailableUsageAmountCrossCloudSyncParams params) throws Exception;
}
