/*
 * Declares the cross-cloud account balance assignment for external ISVs. Its single method takes
 * update parameters and returns a base result typed with Boolean and a list of String-keyed maps.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.cloud.resources.service.pojo.ExternalISVAccountBalanceCrossCloudUpdateParams;
import com.drarenor.app.service.DWBaseServiceResult;
import com.drarenor.app.service.DWService;

import java.util.List;
import java.util.Map;

/**
 * 外部ISV账户余额
 */
public interface IOMExternalISVAccountBalanceCrossCloudService extends DWService {

    DWBaseServiceResult<Boolean, List<Map<String, Object>>> postAssignYearMonth(ExternalISVAccountBalanceCrossCloudUpdateParams params) throws Exception;
}
