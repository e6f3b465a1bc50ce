/*
 * Returns the current tenant's cloud-resource cost list, capped at that tenant's latest settled
 * billing period. It first finds the highest settled yearMonth for the tenant, then tightens the
 * query's end period to it when needed, and passes the paged query to the OM cost service. If the
 * tenant has no settled period, it returns an empty page without calling that service.
 */
package com.drarenor.app.cloud.resources.service.impl.isv;

import com.drarenor.app.cloud.resources.dao.DWPaginationListMapServiceResult;
import com.drarenor.app.cloud.resources.service.isv.IISVCloudResourcesCostService;
import com.drarenor.app.cloud.resources.service.om.IOMISVCloudResourcesCostService;
import com.drarenor.app.cloud.resources.service.pojo.ISVCloudResourcesCostPageableQueryParams;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.service.DWServiceContext;

import java.util.List;
import java.util.Map;

import jakarta.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ISVCloudResourcesCostServiceImpl implements IISVCloudResourcesCostService {

    private static Log log = LogFactory.getLog(ISVCloudResourcesCostServiceImpl.class);

    @Autowired
    private DWDao dao;

    @Autowired
    private IOMISVCloudResourcesCostService iomisvCloudResourcesCostService;

    @Override
    public DWPaginationListMapServiceResult getList(@NotNull ISVCloudResourcesCostPageableQueryParams params) throws Exception {
        // The isv filter is always taken from the caller's profile and replaces whatever isv the
        // request carried.
        String tenantId = (String) DWServiceContext.getContext().getProfile().get("tenantId");
        params.setIsv(tenantId);
        //查询已结算的最新账期
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        // Tenant filtering is turned off because the query already limits rows by an explicit isv
        // parameter.
        option.setTenantEnabled(false);
        String querySQL = "select max(yearMonth) as yearMonth from crusc_isv_cloud_resources_cost where isv=? and settled=true";
        List<Map<String, Object>> queryList = dao.select(option, querySQL, new Object[]{tenantId});
        // An aggregate max always yields one row, so index 0 is read. When nothing matches, its
        // yearMonth is null and the empty-page branch runs.
        String yearMonth = (String) queryList.get(0).get("yearMonth");
        if (StringUtils.isNotEmpty(yearMonth)) {
            // Periods are compared as strings, so the order is chronological only while both use
            // one fixed-width format. An empty end, or one later than the settled period, is
            // replaced by the settled period; an earlier end is kept.
            if (StringUtils.isEmpty(params.getYearMonthEnd()) || yearMonth.compareTo(params.getYearMonthEnd()) < 0) {
                log.info(String.format("【%s】租户账期:%s", tenantId, yearMonth));
                params.setYearMonthEnd(yearMonth);
            }
            return iomisvCloudResourcesCostService.getList(params);
        }
        log.info(String.format("未查询到【%s】租户账期", tenantId));
        return new DWPaginationListMapServiceResult(0, 0L);
    }
}
