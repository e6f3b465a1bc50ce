/*
 * Declares the cost settlement service. It covers adjusting and freezing cost accounts, checking
 * status, settling ISV cost details into the settlement table, and listing settled accounts page
 * by page. Each of these has a plain form and an all-resource form. Constrained parameters are
 * checked by Spring method validation because the interface is @Validated.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.cloud.resources.dao.DWPaginationListMapServiceResult;
import com.drarenor.app.cloud.resources.dao.cost.DWCostAccountingServiceResult;
import com.drarenor.app.cloud.resources.service.pojo.CloudAreaISVCostQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.FreezeStatusUpdateParams;
import com.drarenor.app.cloud.resources.service.pojo.cost.AllResourceCloudAreaCostAccountingQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.cost.CloudAreaCostAccountingQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.cost.ModifyCostParams;
import com.drarenor.app.cloud.resources.service.pojo.isv.CostAccountingParams;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.validation.DWVDTable;
import com.drarenor.app.service.DWService;
import com.drarenor.app.service.DWServiceResult;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import org.springframework.validation.annotation.Validated;

/**
 * 成本结算列表服务
 */
@Validated
public interface IOMCostAccountingService extends DWService {

    String ALL_RESOURCES_COST_TABLE = "crusc_isv_resources_cost_usage_details";

    /**
     * 调整成本金额
     *
     * @return 调整成功的相关数据
     */
    DWServiceResult putCost(@NotNull @Valid ModifyCostParams params) throws Exception;

    /**
     * 冻结成本账目（配置数据状态为冻结）
     */
    DWServiceResult postCostFreeze(@NotNull @Valid FreezeStatusUpdateParams params) throws Exception;

    /**
     * Returns the dedicated DWCostAccountingServiceResult rather than DWServiceResult. It takes
     * the same CloudAreaISVCostQueryParams as postCostSettlement.
     */
    DWCostAccountingServiceResult getStatus(@NotNull @Valid CloudAreaISVCostQueryParams params) throws Exception;

    /**
     * 同步ISV费用明细到成本结算表，并更新成本账目状态
     */
    DWServiceResult postCostSettlement(@NotNull @Valid CloudAreaISVCostQueryParams params) throws Exception;

    /**
     * 获得已同步完成/结算状态的成本账目列表
     */
    DWPaginationListMapServiceResult getList(@NotNull @Valid CloudAreaCostAccountingQueryParams params) throws Exception;

    /**
     * 同步ISV 所有资源的费用明细到成本结算表，并更新成本账目状态
     */
    DWServiceResult postResourceCostSettlement(CostAccountingParams params) throws Exception;

    /**
     * 获取所有资源的成本账目列表
     */
    DWPaginationListMapServiceResult getResourceList(@NotNull @Valid AllResourceCloudAreaCostAccountingQueryParams params) throws Exception;

    /**
     * 更新所有资源费用明细
     */
    Object putResourceCost(@DWVDTable(name = ALL_RESOURCES_COST_TABLE, operations = "U") DWDataSet data) throws Exception;
}
