/*
 * Declares the cost accounting analysis queries that back the report exports. Indicator, app and
 * resource dimension lists each return a base result typed with Boolean and a list of String-keyed
 * maps. The income and expenses list and its details return a plain service result.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.cloud.resources.service.pojo.CloudAreaRUConsumerCostQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.ISVCloudResourcesCostPageableQueryParams;
import com.drarenor.app.service.DWBaseServiceResult;
import com.drarenor.app.service.DWService;
import com.drarenor.app.service.DWServiceResult;

import java.util.List;
import java.util.Map;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import org.springframework.validation.annotation.Validated;

@Validated
public interface IOMCostAccountingAnalysisService extends DWService {

    @Deprecated
    DWServiceResult getCloudAreaSummary(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception;

    /**
     * 获得指标维度费用分析表数据
     */
    DWBaseServiceResult<Boolean, List<Map<String, Object>>> getIndicatorDimensionList(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception;

    /**
     * Product-type variant of getIndicatorDimensionList, with the same parameter constraints and
     * result type.
     */
    DWBaseServiceResult<Boolean, List<Map<String, Object>>> getIndicatorDimensionListByProductType(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception;

    /**
     * 获得应用维度费用分析表数据
     */
    DWBaseServiceResult<Boolean, List<Map<String, Object>>> getAppDimensionList(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception;

    /**
     * Product-type variant of getAppDimensionList, with the same parameter constraints and result
     * type.
     */
    DWBaseServiceResult<Boolean, List<Map<String, Object>>> getAppDimensionListByProductType(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception;

    /**
     * 获得资源指标维度及云区域费用分析表数据
     */
    DWBaseServiceResult<Boolean, List<Map<String, Object>>> getResourceIndicatorDimensionList(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception;

    /**
     * 获得非教育行业资源应用维度及云区域费用分析表数据
     */
    DWBaseServiceResult<Boolean, List<Map<String, Object>>> getResourceAppDimensionList(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception;

    /**
     * 获得产品线收支表列表数据
     */
    DWServiceResult getIncomeAndExpensesList(ISVCloudResourcesCostPageableQueryParams params) throws Exception;

    /**
     * 获得产品线收支表明细列表数据
     */
    DWServiceResult getIncomeAndExpensesDetailsList(ISVCloudResourcesCostPageableQueryParams params) throws Exception;
}
