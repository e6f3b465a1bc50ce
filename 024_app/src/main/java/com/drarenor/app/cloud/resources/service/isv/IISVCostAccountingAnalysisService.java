package com.drarenor.app.cloud.resources.service.isv;

import com.drarenor.app.cloud.resources.service.pojo.CloudAreaRUConsumerCostQueryParams;
import com.drarenor.app.service.DWBaseServiceResult;
import com.drarenor.app.service.DWService;

import java.util.List;
import java.util.Map;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import org.springframework.validation.annotation.Validated;

/**
 * isv成本統計分析
 *
 */
@Validated
public interface IISVCostAccountingAnalysisService extends DWService {

  /** key=(isv,appId,cloudArea) 應用維度顯示查詢結果 */
  public DWBaseServiceResult<Boolean, List<Map<String, Object>>> getAppDimensionList(
      @NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception;

  /** key=(isv,resourceId,appId,cloudArea) 資源應用細項顯示查詢結果 */
  public DWBaseServiceResult<Boolean, List<Map<String, Object>>> getResourceAppDimensionList(
      @NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception;
}
