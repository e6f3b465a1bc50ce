/*
 * Gives the current ISV tenant the application-dimension and resource-application-dimension cost
 * lists by forwarding to the OM cost-accounting analysis service. Each method takes the tenantId
 * from the profile in the service context, sets ignoreAuth to true and that tenantId on the
 * params, then returns the delegate's result as is.
 */
package com.drarenor.app.cloud.resources.service.impl.isv;

import com.drarenor.app.cloud.resources.service.isv.IISVCostAccountingAnalysisService;
import com.drarenor.app.cloud.resources.service.om.IOMCostAccountingAnalysisService;
import com.drarenor.app.cloud.resources.service.pojo.CloudAreaRUConsumerCostQueryParams;
import com.drarenor.app.service.DWBaseServiceResult;
import com.drarenor.app.service.DWServiceContext;

import java.util.List;
import java.util.Map;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;

public class ISVCostAccountingAnalysisServiceImpl implements IISVCostAccountingAnalysisService {

    @Autowired
    private IOMCostAccountingAnalysisService costAccountingAnalysisService;

    @Override
    public DWBaseServiceResult<Boolean, List<Map<String, Object>>> getAppDimensionList(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception {
        String tenantId = (String) DWServiceContext.getContext().getProfile().get("tenantId");
        // ignoreAuth is switched on and the tenant is set from the profile, so a tenantId supplied
        // in the request never reaches the delegate.
        params.setIgnoreAuth(true);
        params.setTenantId(tenantId);
        return costAccountingAnalysisService.getAppDimensionList(params);
    }

    @Override
    public DWBaseServiceResult<Boolean, List<Map<String, Object>>> getResourceAppDimensionList(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception {
        String tenantId = (String) DWServiceContext.getContext().getProfile().get("tenantId");
        params.setIgnoreAuth(true);
        params.setTenantId(tenantId);
        return costAccountingAnalysisService.getResourceAppDimensionList(params);
    }
}
