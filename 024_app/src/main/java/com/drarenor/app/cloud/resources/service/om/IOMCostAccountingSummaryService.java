/*
 * Declares the cost accounting summary queries. These cover the cloud-area summary, per-cloud
 * total cost maps, and app-shared and monthly-active-user-shared cost lists, each in plain,
 * by-product-type or resource form. It also declares a reset of the app-to-product-type mapping.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.cloud.resources.service.pojo.CloudAreaRUConsumerCostQueryParams;
import com.drarenor.app.service.DWBaseServiceResult;
import com.drarenor.app.service.DWService;
import com.drarenor.app.service.DWServiceResult;

import java.util.List;
import java.util.Map;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import org.springframework.validation.annotation.Validated;

@Validated
public interface IOMCostAccountingSummaryService extends DWService {

    DWServiceResult getCloudAreaSummary(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception;

    /**
     * Returns a bare map, declares no checked exception and has an unconstrained parameter, so a
     * null argument is not rejected by validation.
     */
    Map<String, Object> getEachCloudTotalCost(CloudAreaRUConsumerCostQueryParams params);

    DWBaseServiceResult<Boolean, List<Map<String, Object>>> getAppShareCostList(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception;

    DWBaseServiceResult<Boolean, List<Map<String, Object>>> getAppShareCostListByProductType(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception;

    /**
     * Takes no parameters and may throw a checked exception.
     */
    DWServiceResult resetApp2ProductType() throws Exception;

    DWBaseServiceResult<Boolean, List<Map<String, Object>>> getMonthlyActiveUsersShareCostList(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception;

    DWBaseServiceResult<Boolean, List<Map<String, Object>>> getMonthlyActiveUsersShareCostListByProductType(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception;

    DWServiceResult getResourceCloudAreaSummary(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception;

    /**
     * Resource counterpart of getEachCloudTotalCost, with the same unconstrained parameter and
     * bare map result.
     */
    Map<String, Object> getResourceEachCloudTotalCost(CloudAreaRUConsumerCostQueryParams params);

    DWBaseServiceResult<Boolean, List<Map<String, Object>>> getResourceAppShareCostList(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception;

    DWBaseServiceResult<Boolean, List<Map<String, Object>>> getResourceMonthlyActiveUsersShareCostList(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception;
}
