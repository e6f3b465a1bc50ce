/*
 * Declares a cross-cloud entry point that returns ISV invocation statistics for an assigned day as
 * a list of row maps.
 */
package com.drarenor.app.cloud.resources.service.isv;

import com.drarenor.app.cloud.resources.service.pojo.isv.ISVStatisticslInvocationCrossCloudParams;
import com.drarenor.app.service.AllowAnonymous;
import com.drarenor.app.service.DWBaseServiceResult;
import com.drarenor.app.service.DWService;

import java.util.List;
import java.util.Map;

public interface IISVStatisticsInvocationCrossCloudService extends DWService {
  /**
   * Marked AllowAnonymous, and unlike the non-cross-cloud variant its params carry no NotNull or
   * Valid constraints.
   */
  @AllowAnonymous
  DWBaseServiceResult<Boolean, List<Map<String, Object>>> postAssignDay(
      ISVStatisticslInvocationCrossCloudParams params)
      throws Exception;
}
