/*
 * Routes a per-indicator usage-stats query whose result is an unpaged list. A request marked as
 * invoked by another region is identity-checked and answered by IOMUsageStatsTimeGroupQueryService
 * with the indicator id and params. Any other request is forwarded through CrossCloudQueryUtils
 * under the resource name OMUsageStatsTimeGroupQuery, carrying both values.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.dao.DWQueryListMapServiceResult;
import com.drarenor.app.cloud.resources.dao.UsageStatsDaoProxy;
import com.drarenor.app.cloud.resources.indicator.UsageIndicatorManager;
import com.drarenor.app.cloud.resources.service.IUsageCalculatorService;
import com.drarenor.app.cloud.resources.service.impl.CrossCloudQueryUserVerifier;
import com.drarenor.app.cloud.resources.service.impl.CrossCloudQueryUtils;
import com.drarenor.app.cloud.resources.service.om.IOMUsageStatsCrossCloudTimeGroupQueryService;
import com.drarenor.app.cloud.resources.service.om.IOMUsageStatsTimeGroupQueryService;
import com.drarenor.app.cloud.resources.service.pojo.UsageStatsCrossCloudQueryParams;
import com.drarenor.http.client.DWHttpClient;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service("OMUsageStatsCrossCloudTimeGroupQueryServiceImpl")
public class OMUsageStatsCrossCloudTimeGroupQueryServiceImpl implements IOMUsageStatsCrossCloudTimeGroupQueryService {

    private static Log log = LogFactory.getLog(OMUsageStatsCrossCloudTimeGroupQueryServiceImpl.class);

    @Autowired
    private UsageStatsDaoProxy daoProxy;
    @Autowired
    private UsageIndicatorManager indicatorManager;
    @Autowired
    private CrossCloudQueryUserVerifier crossCloudQueryUserVerifier;
    @Autowired
    private IUsageCalculatorService calculatorService;
    @Autowired
    private DWHttpClient httpClient;
    @Lazy
    @Autowired
    private IOMUsageStatsTimeGroupQueryService iomUsageStatsGroupQueryService;

    @Override
    public DWQueryListMapServiceResult get(String indicatorId, UsageStatsCrossCloudQueryParams params) throws Exception {
        // isInvoked marks a request arriving from another region. verifyIdentity runs first, so if
        // it throws the local query is skipped.
        if(params.getSource().isInvoked()) {
            // 地区间呼叫验证
            CrossCloudQueryUtils.verifyIdentity();

            //┌─────────────────────────────────────────────┐
            //│ 资料处理层                                   │
            //└─────────────────────────────────────────────┘
            return this.iomUsageStatsGroupQueryService.get(indicatorId, params);
        }
        else {
            //┌─────────────────────────────────────────────┐
            //│ 呼叫其他地区数据层API                        │
            //└─────────────────────────────────────────────┘
            Type type = new TypeToken<DWQueryListMapServiceResult>(){}.getType();
            // Unlike the list and overview routes, this one sends two values, so invokeParams is a
            // mutable HashMap holding indicatorId and params under the same names as this method's
            // parameters, rather than a singleton map.
            String[] resourceNames = new String[]{"OMUsageStatsTimeGroupQuery"};
            Map<String, Object> invokeParams = new HashMap<>();
            invokeParams.put("indicatorId", indicatorId);
            invokeParams.put("params", params);
            // The type captured by the TypeToken lets the remote reply be read as
            // DWQueryListMapServiceResult, and the cast assumes exactly that type.
            DWQueryListMapServiceResult result = (DWQueryListMapServiceResult)CrossCloudQueryUtils.invokeOtherCloudCRUSCService(
                    params,
                    resourceNames,
                    invokeParams,
                    type,
                    "get");

            // 返回不分页的list
            return result;
        }
    }
}
