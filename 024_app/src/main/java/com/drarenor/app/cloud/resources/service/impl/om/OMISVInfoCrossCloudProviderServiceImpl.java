/*
 * Updates tenant app info either on the current cloud or by forwarding the request to another
 * cloud instance. putAppInfo branches on params.getSource().isInvoked(). An invoked request comes
 * from another instance, so that instance's identity is verified and the update runs locally
 * through IOMISVInfoProviderService. Any other request is sent with a put call through
 * CrossCloudQueryUtils to the OMISVInfoCrossCloudProvider/AppInfo resource, and the remote result
 * is returned as a DWServiceResult.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.service.impl.CrossCloudQueryUtils;
import com.drarenor.app.cloud.resources.service.om.IOMISVInfoCrossCloudProviderService;
import com.drarenor.app.cloud.resources.service.om.IOMISVInfoProviderService;
import com.drarenor.app.cloud.resources.service.pojo.ISVInfoCrossCloudPutAppInfoParams;
import com.drarenor.app.service.DWServiceResult;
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

/**
 * 有關租戶跨雲端查詢
 *
 */
@Service("OMISVInfoCrossCloudProviderServiceImpl")
public class OMISVInfoCrossCloudProviderServiceImpl implements IOMISVInfoCrossCloudProviderService {

    private static Log log = LogFactory.getLog(OMISVInfoCrossCloudProviderServiceImpl.class);
    
    @Lazy
    @Autowired
    private IOMISVInfoProviderService iomisvInfoProviderService;

    /**
     * 租戶資訊跨雲端更新App資訊
     *
     * @param params 更新App相關資訊參數
     * @return 更新結果(服務結果)
     * @throws Exception 處理過程時拋出的異常
     */
    @Override
    public DWServiceResult putAppInfo(@Valid @NotNull ISVInfoCrossCloudPutAppInfoParams params) throws Exception {
        // Only the invoked branch writes locally; the other branch only forwards.
        if (params.getSource().isInvoked()){
            //檢查CRUSC-Instance是否可以呼叫當前CRUSC-Instance執行動作
            CrossCloudQueryUtils.verifyIdentity();
            //於當前雲端進行更新
            return this.iomisvInfoProviderService.putAppInfoInSelfCloud(params.getAppIdUpdateList());
        }
        //表示透過client做跨雲端查詢
        Type type = new TypeToken<DWServiceResult>(){}.getType();
        // Names the remote resource to call; the params go under the key "params".
        String[] resourceNames = new String[]{"OMISVInfoCrossCloudProvider", "AppInfo"};
        Map<String, Object> invokeParams = Collections.singletonMap("params", params);

        // The remote reply is converted to the DWServiceResult type given above.
        DWServiceResult result = (DWServiceResult)CrossCloudQueryUtils.invokeOtherCloudCRUSCService(params, resourceNames, invokeParams, type, "put");

        return result;
    }

}
