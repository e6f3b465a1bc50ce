/*
 * Declares the cost-sharing configuration service. It covers reading configuration metadata and
 * detail data for a period and configuration group, adding or editing a configuration, and
 * calculating shared cost for a billing period and period.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.cloud.resources.service.dto.OMISVCloudResourceCostConfigMasterDTO;
import com.drarenor.app.service.DWService;
import com.drarenor.app.service.DWServiceResult;

import jakarta.validation.constraints.NotNull;

public interface IOMISVCloudResourcesConfigService extends DWService {

    /**
     * 费用分摊-配置项统计
     */
    public static final String SHARE_KEY = "aliToHw";

    /**
     * Key for the total in configuration statistics, alongside SHARE_KEY.
     */
    public static final String TOTAL_KEY = "total";

    /**
     * @description 成本分摊配置元数据
     */
    public DWServiceResult getConfig(@NotNull String period, @NotNull String configGroup) throws Exception;

    /**
     * @description 新增或编辑成本分摊配置
     */
    public DWServiceResult postAddOrModifyConfig(OMISVCloudResourceCostConfigMasterDTO params) throws Exception;

    /**
     * @description 成本分摊-获取明细数据
     */
    public DWServiceResult getDetailDatas(@NotNull String period, @NotNull String configGroup) throws Exception;

    /**
     * The argument order is billingPeriod then period, the reverse of the period-first order of
     * the getters above.
     */
    DWServiceResult postCalculateSharedCost(@NotNull String billingPeriod, @NotNull String period) throws Exception;
}
