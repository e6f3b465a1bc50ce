/*
 * Routes a paged usage-stats overview query. A request marked as invoked by another region is
 * identity-checked and answered by IOMUsageStatsOverviewQueryService. Any other request is
 * forwarded through CrossCloudQueryUtils as OMUsageStatsCrossCloudOverviewQuery, and the remote
 * result is returned unchanged.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.dao.DWPaginationListMapServiceResult;
import com.drarenor.app.cloud.resources.service.impl.CrossCloudQueryUtils;
import com.drarenor.app.cloud.resources.service.om.IOMUsageStatsCrossCloudOverviewQueryService;
import com.drarenor.app.cloud.resources.service.om.IOMUsageStatsOverviewQueryService;
import com.drarenor.app.cloud.resources.service.pojo.UsageStatsPageableCrossCloudQueryParams;
import com.drarenor.http.client.DWHttpClient;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Map;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service("OMUsageStatsCrossCloudOverviewQueryServiceImpl")
public class OMUsageStatsCrossCloudOverviewQueryServiceImpl implements IOMUsageStatsCrossCloudOverviewQueryService {

    @Autowired
    private DWHttpClient httpClient;
    @Lazy
    @Autowired
    private IOMUsageStatsOverviewQueryService iomUsageStatsOverviewQueryService;

    private static Log log = LogFactory.getLog(OMUsageStatsCrossCloudOverviewQueryServiceImpl.class);

    @Override
    public DWPaginationListMapServiceResult get(@Valid @NotNull UsageStatsPageableCrossCloudQueryParams params) throws Exception {
        // isInvoked marks a request arriving from another region. verifyIdentity runs before any
        // data is read, so if it throws the local overview query never starts.
        if(params.getSource().isInvoked()) {
            // 地区间呼叫验证
            CrossCloudQueryUtils.verifyIdentity();

            //┌─────────────────────────────────────────────┐
            //│ 资料处理层                                   │
            //└─────────────────────────────────────────────┘
            return this.iomUsageStatsOverviewQueryService.get(params);
        }
        else {
            //┌─────────────────────────────────────────────┐
            //│ 呼叫其他地区数据层API                        │
            //└─────────────────────────────────────────────┘
            Type type = new TypeToken<DWPaginationListMapServiceResult>(){}.getType();
            // The TypeToken above keeps the generic result type for reading the remote reply.
            // params is wrapped as the single entry params of an immutable singleton map, and
            // "get" names the remote method to call.
            String[] resourceNames = new String[]{"OMUsageStatsCrossCloudOverviewQuery"};
            Map<String, Object> invokeParams = Collections.singletonMap("params", params);
            // The returned Object is cast directly, so a remote reply of any other type would fail
            // here with a ClassCastException.
            DWPaginationListMapServiceResult result = (DWPaginationListMapServiceResult)CrossCloudQueryUtils.invokeOtherCloudCRUSCService(
                    params,
                    resourceNames,
                    invokeParams,
                    type,
                    "get");

            return result;
        }
    }

}
