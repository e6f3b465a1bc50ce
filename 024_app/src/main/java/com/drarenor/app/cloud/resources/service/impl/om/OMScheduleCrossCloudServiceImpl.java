/*
 * Routes schedule-record queries and reruns either to local logic or to another cloud. A request
 * whose source says it was invoked from another cloud has its identity verified and is then run
 * locally through IOMScheduleService. Any other request is forwarded through CrossCloudQueryUtils
 * with a resource path, its parameters wrapped under "params", the HTTP verb and the response type
 * to decode into.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.dao.DWPaginationListMapServiceResult;
import com.drarenor.app.cloud.resources.service.impl.CrossCloudQueryUtils;
import com.drarenor.app.cloud.resources.service.om.IOMScheduleCrossCloudService;
import com.drarenor.app.cloud.resources.service.om.IOMScheduleService;
import com.drarenor.app.cloud.resources.service.pojo.ScheduleRecordCrossCloudRerunParams;
import com.drarenor.app.cloud.resources.service.pojo.ScheduleRecordPageableCrossCloudQueryParams;
import com.drarenor.app.service.DWBaseServiceResult;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service(value = "OMScheduleCrossCloudServiceImpl")
public class OMScheduleCrossCloudServiceImpl implements IOMScheduleCrossCloudService {

    /**
     * Injected lazily, so Spring resolves the schedule service only when it is first used.
     */
    @Lazy
    @Autowired
    private IOMScheduleService iomScheduleService;


    @Override
    public DWPaginationListMapServiceResult getRecordList(ScheduleRecordPageableCrossCloudQueryParams params) throws Exception {
        // 如果来源为跨雲調用，將直接執行業務邏輯
        if(params.getSource().isInvoked()) {
            // Identity is checked before any local work, so an invoked request that fails
            // verification never reaches the schedule service.
            CrossCloudQueryUtils.verifyIdentity();
            return iomScheduleService.getRecordList(params);
        }
        //跨雲調用邏輯
        Type type = new TypeToken<DWPaginationListMapServiceResult>(){}.getType();
        String[] resourceNames = {"OMScheduleCrossCloud", "RecordList"};
        // The whole params object, including its source, travels under the key "params".
        Map<String, Object> invokeParams = Collections.singletonMap("params", params);
        return (DWPaginationListMapServiceResult) CrossCloudQueryUtils.invokeOtherCloudCRUSCService(params, resourceNames, invokeParams, type, "get");
    }


    @Override
    public DWBaseServiceResult<Boolean, Map<String, Object>> postRerun(ScheduleRecordCrossCloudRerunParams params) throws Exception {
        // 如果来源为跨雲調用，將直接執行業務邏輯
        if(params.getSource().isInvoked()) {
            CrossCloudQueryUtils.verifyIdentity();
            return iomScheduleService.postRerun(params);
        }
        //跨雲調用邏輯
        Type type = new TypeToken<DWBaseServiceResult<Boolean, Map<String, Object>>>(){}.getType();
        String[] resourceNames = {"OMScheduleCrossCloud", "Rerun"};
        Map<String, Object> invokeParams = Collections.singletonMap("params", params);
        return (DWBaseServiceResult) CrossCloudQueryUtils.invokeOtherCloudCRUSCService(params, resourceNames, invokeParams, type, "post");
    }
}
