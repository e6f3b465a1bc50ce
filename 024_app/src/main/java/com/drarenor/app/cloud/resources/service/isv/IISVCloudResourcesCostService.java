/*
 * Declares a service that lists ISV cloud resource costs from pageable query params.
 */
package com.drarenor.app.cloud.resources.service.isv;

import com.drarenor.app.cloud.resources.dao.DWPaginationListMapServiceResult;
import com.drarenor.app.cloud.resources.service.pojo.ISVCloudResourcesCostPageableQueryParams;
import com.drarenor.app.service.DWService;

import jakarta.validation.constraints.NotNull;

public interface IISVCloudResourcesCostService extends DWService {
  /**
   * The params are marked NotNull, and the result comes back as a
   * DWPaginationListMapServiceResult.
   */
  public DWPaginationListMapServiceResult getList(
      @NotNull ISVCloudResourcesCostPageableQueryParams params) throws Exception;
}
