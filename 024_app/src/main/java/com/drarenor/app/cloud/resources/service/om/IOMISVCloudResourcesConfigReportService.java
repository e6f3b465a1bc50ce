/*
 * Declares the resource configuration Excel export, keyed by a non-null period and billing period.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.service.DWService;

import jakarta.validation.constraints.NotNull;

public interface IOMISVCloudResourcesConfigReportService extends DWService {

    /**
     * @description 资源配置导出
     */
    Object getExcel(@NotNull String period, @NotNull String billingPeriod) throws Exception;
}
