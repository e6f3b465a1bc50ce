/*
 * Declares two Excel report exports for ISV cost accounting analysis: one by app and one by
 * resource and app.
 */
package com.drarenor.app.cloud.resources.service.isv;

import com.drarenor.app.cloud.resources.service.pojo.CloudAreaRUConsumerCostQueryParams;
import com.drarenor.app.service.DWService;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import org.springframework.validation.annotation.Validated;

/**
 * Validated lets Spring check the NotNull and Valid constraints on the method parameters.
 */
@Validated
public interface IISVCostAccountingAnalysisListReportService extends DWService {
  /**
   * Returns a plain Object, so callers get no compile-time type for the exported report.
   */
  public Object getAppDimensionExcel(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params)
      throws Exception;

  public Object getResourceAppDimensionExcel(
      @NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception;
}
