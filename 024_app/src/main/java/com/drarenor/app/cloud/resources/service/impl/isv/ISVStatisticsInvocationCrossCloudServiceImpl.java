/*
 * Serves one day's invocation statistics across clouds. When the request comes from another cloud,
 * it checks the caller's identity and answers from this cloud's own data. Otherwise it forwards
 * the request to the target cloud and returns that cloud's reply. The invoked flag on
 * params.getSource() chooses the path, and the local path delegates to the invocation service's
 * postAssignDayInSelfCloud.
 */
package com.drarenor.app.cloud.resources.service.impl.isv;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.app.cloud.resources.service.impl.CrossCloudQueryUtils;
import com.drarenor.app.cloud.resources.service.isv.IISVStatisticsInvocationCrossCloudService;
import com.drarenor.app.cloud.resources.service.isv.IISVStatisticsInvocationService;
import com.drarenor.app.cloud.resources.service.pojo.isv.ISVStatisticslInvocationCrossCloudParams;
import com.drarenor.app.service.DWBaseServiceResult;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service("ISVStatisticsInvocationCrossCloudServiceImpl")
public class ISVStatisticsInvocationCrossCloudServiceImpl implements IISVStatisticsInvocationCrossCloudService {

    private static Log log = LogFactory.getLog(ISVStatisticsInvocationCrossCloudServiceImpl.class);

    @Lazy
    @Autowired
    private IISVStatisticsInvocationService invocationService;

    @Override
    public DWBaseServiceResult<Boolean, List<Map<String, Object>>> postAssignDay(ISVStatisticslInvocationCrossCloudParams params) throws Exception {
        // 被其他云调用时在本云查询，否则转发到目标云
        if(params.getSource().isInvoked()){
            // 鉴权
            CrossCloudQueryUtils.verifyIdentity();
            // Only the inner invocation params are handed on; the cross-cloud wrapper is not.
            return invocationService.postAssignDayInSelfCloud(params.getInvocationParams());
        } else {
            // The TypeToken keeps the full generic result type, so the remote reply can be read
            // back as a success flag plus a list of row maps.
            Type type = new TypeToken<DWBaseServiceResult<Boolean, List<Map<String, Object>>>>(){}.getType();
            String[] resourceNames = new String[]{"ISVStatisticsInvocationCrossCloud","AssignDay"};
            Map<String, Object> invokeParams = Collections.singletonMap("params", params);
            // The whole wrapper params, not just its cloud, goes to the forwarding call. The
            // request body holds it under the single key "params" and is sent as a post to the
            // resource pair above.
            DWBaseServiceResult<Boolean, List<Map<String, Object>>> crossResult = (DWBaseServiceResult) CrossCloudQueryUtils.invokeOtherCloudCRUSCService(
                    params, resourceNames, invokeParams, type, "post");
            // Logs the target cloud and area with the JSON form of the reply, which is then
            // returned without change.
            log.info(params.getInvocationParams().getCloud()+" -> "+params.getInvocationParams().getArea()+" -> crossResult:"+ JSONObject.toJSONString(crossResult));
            return crossResult;
        }
    }

}
