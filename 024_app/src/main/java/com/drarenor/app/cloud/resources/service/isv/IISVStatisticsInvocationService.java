/*
 * Declares ISV invocation statistics for an assigned day: a general entry point and a variant that
 * runs in its own cloud.
 */
package com.drarenor.app.cloud.resources.service.isv;

import com.drarenor.app.cloud.resources.service.pojo.isv.IsvStatisticsInvocationParams;
import com.drarenor.app.service.DWBaseServiceResult;
import com.drarenor.app.service.DWService;
import com.drarenor.app.service.DWServiceResult;

import java.util.List;
import java.util.Map;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import org.springframework.validation.annotation.Validated;

@Validated
public interface IISVStatisticsInvocationService extends DWService {
  /**
   * Returns the general DWServiceResult type, while the self-cloud variant returns a typed list of
   * row maps.
   */
  DWServiceResult postAssignDay(@NotNull @Valid IsvStatisticsInvocationParams params)
      throws Exception;

  /**
   * Its params are validated the same way, with NotNull and Valid.
   */
  DWBaseServiceResult<Boolean, List<Map<String, Object>>> postAssignDayInSelfCloud(
      @NotNull @Valid IsvStatisticsInvocationParams params) throws Exception;
}
