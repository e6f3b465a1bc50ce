/*
 * Declares the ISV cloud resources cost list Excel export. Its @Validated interface makes Spring
 * reject a null query parameter before the implementation runs.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.cloud.resources.service.pojo.ISVCloudResourcesCostPageableQueryParams;
import com.drarenor.app.service.DWService;

import jakarta.validation.constraints.NotNull;

import org.springframework.validation.annotation.Validated;

@Validated
public interface IOMISVCloudResourcesCostListReportService extends DWService {

    Object getExcel(@NotNull ISVCloudResourcesCostPageableQueryParams data) throws Exception;

}
