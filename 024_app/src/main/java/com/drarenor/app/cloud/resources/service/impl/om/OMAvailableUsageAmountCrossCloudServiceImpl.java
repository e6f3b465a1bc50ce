/*
 * Routes usage-quota reads and syncs that arrive with cross-cloud parameters. When
 * params.getSource().isInvoked() is true the request is meant for this host, so the caller's
 * identity is verified and the call goes to the local usage amount service. Otherwise the params
 * are wrapped under the key "params" and forwarded through CrossCloudQueryUtils to the other
 * cloud. get and postSync differ only in resource names, HTTP verb and expected result type.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.service.impl.CrossCloudQueryUtils;
import com.drarenor.app.cloud.resources.service.om.IOMAvailableUsageAmountCrossCloudService;
import com.drarenor.app.cloud.resources.service.om.IOMAvailableUsageAmountService;
import com.drarenor.app.cloud.resources.service.pojo.AvailableUsageAmountCrossCloudSyncParams;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.service.DWBaseServiceResult;
import com.drarenor.app.service.DWServiceResult;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service("OMAvailableUsageAmountCrossCloudServiceImpl")
public class OMAvailableUsageAmountCrossCloudServiceImpl implements IOMAvailableUsageAmountCrossCloudService {

    @Autowired
    private DWDao dao;

    @Lazy
    @Autowired
    private IOMAvailableUsageAmountService iomAvailableUsageAmountService;

    @Override
    public DWBaseServiceResult get(AvailableUsageAmountCrossCloudSyncParams params) throws Exception {

        //若判斷出來是當前主機需要的資料，就去進行本次呼叫的動作
        if(params.getSource().isInvoked()) {
            // Identity is checked before delegating, so a rejected caller never reaches the local
            // query.
            CrossCloudQueryUtils.verifyIdentity();
            return this.iomAvailableUsageAmountService.get(params);
        }
        //判斷出需要呼叫對方主機，就請求當前主機的call other cloud的CRUSC_Service
        else{
            // The anonymous TypeToken subclass keeps the generic arguments at runtime, so the
            // remote reply can be read as a result typed with Boolean and Map.
            Type resultType = new TypeToken<DWBaseServiceResult<Boolean, Map<String, Object>>>() {}.getType();
            String[] resourceNames = new String[]{"OMAvailableUsageAmountCrossCloud"};

            Map<String, Object> invokeParams = Collections.singletonMap("params", params);

            return CrossCloudQueryUtils.invokeOtherCloudCRUSCService(params,resourceNames,invokeParams,resultType,"get");
        }

    }

    @Override
    public DWBaseServiceResult postSync(AvailableUsageAmountCrossCloudSyncParams params) throws Exception {

        //若判斷出來是當前主機需要的資料，就去進行本次呼叫的動作
        if(params.getSource().isInvoked()) {
            CrossCloudQueryUtils.verifyIdentity();
            return this.iomAvailableUsageAmountService.postSync(params);
        }
        //判斷出需要呼叫對方主機，就請求當前主機的call other cloud的CRUSC_Service
        else{
            // Sync replies are read as a plain DWServiceResult, which is why the forwarded result
            // is cast below.
            Type resultType = new TypeToken<DWServiceResult>() {}.getType();
            // The extra Sync name selects the sync resource rather than the read resource that get
            // uses.
            String[] resourceNames = new String[]{"OMAvailableUsageAmountCrossCloud","Sync"};

            Map<String, Object> invokeParams = Collections.singletonMap("params", params);

            DWServiceResult result = (DWServiceResult)CrossCloudQueryUtils.invokeOtherCloudCRUSCService(params,resourceNames,invokeParams,resultType,"post");
            return result;
        }
    }

}
