package com.drarenor.app.cloud.resources.service.isv;

import com.drarenor.app.cloud.resources.service.pojo.CloudAreaRUConsumerCostQueryParams;
import com.drarenor.app.service.DWService;
import com.drarenor.app.service.DWServiceResult;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import org.springframework.validation.annotation.Validated;

/**
 * isv成本統計彙總
 *
 */
@Validated
public interface IISVCostAccountingSummaryService extends DWService {
  /**
   * 成本統計彙總-依區明細
   */
  public DWServiceResult getCloudAreaSummary(
      @NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception;

  /**
   * 資源成本分析-依區明細
   */
  public DWServiceResult getResourceCloudAreaSummary(
      @NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception;
}
