/*
 * Runs the subscription check by asking a remote DevOM cost-center endpoint for its check result
 * and returning the data string from the JSON reply.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.service.impl.CrossCloudQueryUtils;
import com.drarenor.app.cloud.resources.service.om.IOMCostCheckBase;
import com.drarenor.app.cloud.resources.service.pojo.OMCostCheckConsumeParams;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.http.client.DWHttpClient;
import com.drarenor.http.client.utils.DWURIBuilder;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.HttpGet;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 功能描述<BR>
 *     订阅核对服务
 */

@Service(value="OMCostSubscribeCheck")
public class OMCostSubscribeCheck extends IOMCostCheckBase {

    private static Log log = LogFactory.getLog(OMCostSubscribeCheck.class);
    @Autowired
    private DWHttpClient httpClient;

    public OMCostSubscribeCheck (@Autowired DWDao dao){
        this.dao = dao;
    }

    /**
     * 调用DEV-OM接口检查是否存在缺失
     * 返回接口响应中的data
     */
    @Override
    public String checkProcess(OMCostCheckConsumeParams params) throws Exception {
        // The URI is built from the "devOM" key and the endpoint path, and no query parameters
        // from params are added.
        URI uri = DWURIBuilder.create("devOM","/restful/service/DWDevOM/CostCenter/ISVCostCheckResult").build();
        HttpGet httpGet = new HttpGet(uri);
        // A supplier is passed in place of a token, so the client itself decides when
        // CrossCloudQueryUtils fetches one.
        String responseBody = httpClient.execute(httpGet, String.class,() -> CrossCloudQueryUtils.getOtherCloudToken(httpClient,null));
        log.info("OMCostSubscribeCheck checkProcess result:"+responseBody);
        HashMap<String, Object> result = DWGsonProvider.getGson().fromJson(responseBody, HashMap.class);
        // The body must be shaped like {"response":{"data":"..."}}. A missing response object
        // throws NullPointerException, and a non-string data value throws ClassCastException.
        return (String) ((Map)result.get("response")).get("data");
    }

}
