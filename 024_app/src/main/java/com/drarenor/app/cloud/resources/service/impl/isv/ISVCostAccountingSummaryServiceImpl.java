/*
 * Gives the current ISV tenant the cloud-area and resource cloud-area cost summaries by forwarding
 * to the OM cost-accounting summary service. Both methods read tenantId from the service context
 * profile, set ignoreAuth and that tenantId on the params, and return the delegate's
 * DWServiceResult unchanged.
 */
package com.drarenor.app.cloud.resources.service.impl.isv;

import com.drarenor.app.cloud.resources.service.isv.IISVCostAccountingSummaryService;
import com.drarenor.app.cloud.resources.service.om.IOMCostAccountingSummaryService;
import com.drarenor.app.cloud.resources.service.pojo.CloudAreaRUConsumerCostQueryParams;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.DWServiceResult;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;

public class ISVCostAccountingSummaryServiceImpl implements IISVCostAccountingSummaryService {

    @Autowired
    private IOMCostAccountingSummaryService costAccountingSummaryService;

    @Override
    public DWServiceResult getCloudAreaSummary(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception {
        String tenantId = (String) DWServiceContext.getContext().getProfile().get("tenantId");
        // Authorization is skipped on the delegate, and the profile's tenant overwrites any
        // tenantId carried by the request.
        params.setIgnoreAuth(true);
        params.setTenantId(tenantId);
        return costAccountingSummaryService.getCloudAreaSummary(params);
    }

    @Override
    public DWServiceResult getResourceCloudAreaSummary(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception {
        String tenantId = (String) DWServiceContext.getContext().getProfile().get("tenantId");
        params.setIgnoreAuth(true);
        params.setTenantId(tenantId);
        return costAccountingSummaryService.getResourceCloudAreaSummary(params);
    }

}
