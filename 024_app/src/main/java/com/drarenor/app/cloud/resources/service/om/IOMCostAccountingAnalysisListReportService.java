/*
 * Declares Excel exports for the cost accounting analysis reports. Six methods take
 * CloudAreaRUConsumerCostQueryParams and cover the indicator and app dimensions in plain,
 * by-product-type and resource forms. One method takes the ISV pageable cost parameters for the
 * income and expenses list. Each returns an untyped Object.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.cloud.resources.service.pojo.CloudAreaRUConsumerCostQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.ISVCloudResourcesCostPageableQueryParams;
import com.drarenor.app.service.DWService;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import org.springframework.validation.annotation.Validated;

/**
 * 费用报表导出
 */
@Validated
public interface IOMCostAccountingAnalysisListReportService extends DWService {

    Object getIndicatorDimensionExcel(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception;

    Object getIndicatorDimensionByProductTypeExcel(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception;

    Object getResourceIndicatorDimensionExcel(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception;

    Object getAppDimensionExcel(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception;

    Object getAppDimensionByProductTypeExcel(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception;

    Object getResourceAppDimensionExcel(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception;

    Object getIncomeAndExpensesListExcel(@NotNull @Valid ISVCloudResourcesCostPageableQueryParams param) throws Exception;
}
