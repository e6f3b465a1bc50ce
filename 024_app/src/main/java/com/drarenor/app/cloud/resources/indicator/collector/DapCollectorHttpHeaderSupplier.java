/*
 * Supplies request header maps for collection calls, chosen by area. "test" and "paas" fetch a
 * token for that cloud over the network. "prod" uses headers that are available locally and falls
 * back to a fresh token request when the token key is absent. Any other area yields null.
 * getTokenKey and defaultRequiredHeaders are the points a subclass overrides to change which
 * header is checked and where the defaults come from.
 */
package com.drarenor.app.cloud.resources.indicator.collector;

import com.drarenor.app.cloud.resources.indicator.constant.UsageCloud;
import com.drarenor.app.cloud.resources.service.impl.CrossCloudQueryUtils;
import com.drarenor.app.cloud.resources.service.utils.UsageDataUtils;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.http.client.DWHttpClient;
import com.drarenor.http.client.utils.DWRequestHeaderUtils;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 指标采集http请求header提供者(针对部分dw-dap部分需求需要返回对应的Token)
 */

public class DapCollectorHttpHeaderSupplier {
    
    private static Log log = LogFactory.getLog(DapCollectorHttpHeaderSupplier.class);

    protected String getTokenKey() {
        return "token";
    };
 
    /**
     * A null area throws NullPointerException, as any switch on a null String does.
     */
    public Map<String,String> getSupplier(String area){
        switch (area) {
            case "test":
                return getOtherHeader("test");
            case "paas":
                return getOtherHeader("paas");
            case "prod":
                return getRequiredHeaders();
            default:
                return null;
        }
    }

    public Map<String, String> getOtherHeader(String area) {
        //网络请求
        return CrossCloudQueryUtils.getOtherCloudToken(
                (DWHttpClient) SpringContextUtils.getBean("dw-httpclient")
                , UsageDataUtils.getCurrentCloud(), UsageCloud.capitalize(area));
    }


    public Map<String, String> getRequiredHeaders() {
        Map<String, String> requiredHeaders = defaultRequiredHeaders();
    
        // The fallback passes null for both clouds, unlike getOtherHeader, and returns that result
        // without checking the key again.
        if( ! requiredHeaders.containsKey(getTokenKey())) {
            log.warn("采集httpsupplier未获取到token！重新发起IAM登录");
            //网络请求
            return CrossCloudQueryUtils.getOtherCloudToken(
                    (DWHttpClient) SpringContextUtils.getBean("dw-httpclient")
                    ,null, null);
        }
        
        return requiredHeaders;
    }
    
    protected Map<String, String> defaultRequiredHeaders() {
        return DWRequestHeaderUtils.getDapApiRequiredHeaders();
    }
    
}
