/*
 * Lets the current ISV tenant export two Excel cost reports by filling the query with that tenant
 * and handing it to the OM cost-accounting list report service, which builds the result. Both
 * methods follow the same order: read tenantId from the service context profile, set ignoreAuth,
 * set tenantId, then delegate and return the delegate's object unchanged.
 */
package com.drarenor.app.cloud.resources.service.impl.isv;

import com.drarenor.app.cloud.resources.service.isv.IISVCostAccountingAnalysisListReportService;
import com.drarenor.app.cloud.resources.service.om.IOMCostAccountingAnalysisListReportService;
import com.drarenor.app.cloud.resources.service.pojo.CloudAreaRUConsumerCostQueryParams;
import com.drarenor.app.service.DWServiceContext;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;

public class ISVCostAccountingAnalysisListReportServiceImpl implements IISVCostAccountingAnalysisListReportService {

    @Autowired
    private IOMCostAccountingAnalysisListReportService costAccountingAnalysisListReportService;

    @Override
    public Object getAppDimensionExcel(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception {
        String tenantId = (String) DWServiceContext.getContext().getProfile().get("tenantId");
        // The delegate is told to skip its authorization check. The tenant set next comes from the
        // profile and overwrites any tenantId the caller sent.
        params.setIgnoreAuth(true);
        params.setTenantId(tenantId);
        return costAccountingAnalysisListReportService.getAppDimensionExcel(params);
    }

    @Override
    public Object getResourceAppDimensionExcel(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception {
        String tenantId = (String) DWServiceContext.getContext().getProfile().get("tenantId");
        params.setIgnoreAuth(true);
        params.setTenantId(tenantId);
        return costAccountingAnalysisListReportService.getResourceAppDimensionExcel(params);
    }
}
