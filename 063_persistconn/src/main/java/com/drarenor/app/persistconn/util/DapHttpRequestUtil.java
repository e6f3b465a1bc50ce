/*
 * Builds a JSON POST request to a given URL, runs it through DWFuseExecutor and returns the string
 * the fuse response carries. httpInvoke adds headers from TokenProvider tokens, the current
 * security context, the optional iamApSecret property, route-condition cookies and the profile's
 * tenantId, then serializes the parameter map with Gson. The request travels to the executor
 * inside a DWFuseParameter, with an OutboundConfig named after the key and a Prometheus
 * CollectorRegistry taken from the Spring context. The three-argument overload passes no route
 * condition.
 */
package com.drarenor.app.persistconn.util;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.common.DWApplicationSpringUtils;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.persistconn.RouteCondition;
import com.drarenor.app.persistconn.TokenProvider;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.gateway.fuse.DWFuseExecutor;
import com.drarenor.gateway.fuse.config.OutboundConfig;
import com.drarenor.gateway.fuse.execute.DWFuseOption;
import com.drarenor.gateway.fuse.execute.DWFuseParameter;
import com.drarenor.gateway.fuse.execute.DWFuseReturnResponse;
import com.drarenor.gateway.service.permission.DWSecurityContext;
import com.drarenor.gateway.service.permission.util.DWSecurityTokenUtil;

import io.prometheus.client.CollectorRegistry;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.springframework.context.ApplicationContext;

public class DapHttpRequestUtil {

    private static Log log = LogFactory.getLog(DapHttpRequestUtil.class);

    private static final String CONTENT_TYPE = "application/json; charset=utf-8";

    public DapHttpRequestUtil(){
    }

    /**
     * parameters must be non-null, because parameters.getClass() is called for serialization;
     * routeCondition may be null.
     */
    public String httpInvoke(String key, String url, Map<String,Object> parameters, RouteCondition routeCondition) throws Exception {
        //個別取token
        String token = TokenProvider.getToken();
        String appToken = TokenProvider.getAppToken();
        HttpPost httpPost = new HttpPost(url);
        //第一步: 添加token認證
        httpPost.addHeader("Content-Type", CONTENT_TYPE);
        httpPost.addHeader("token", token);
        httpPost.addHeader("digi-middleware-auth-app", appToken);
        //從Service取得getSecurityContext
        DWSecurityContext securityContext = DWSecurityContext.getSecurityContext();
        
        // A failure to build the security token is only logged, and the request still goes out
        // without the security-token header.
        try {
            //建立SecurityToken格式字串供Http Header
            String securityToken = DWSecurityTokenUtil.generateSecurityToken(securityContext);
            //添加Security Token認證
            httpPost.addHeader("security-token", securityToken);
        } catch (Exception e) {
            log.error("create security-token error: " + e.getMessage(), e);
        }

        // 從 DWApplicationConfigUtils 取得 iamApSecret 的值
        String iamApSecret = DWApplicationConfigUtils.getProperty("iamApSecret", "");
        
        // 如果 iamApSecret 不為空白,則新增為 HTTP Header 的認證
        if (!iamApSecret.trim().isEmpty()) {
            // A blank or all-whitespace secret adds no header, and the default "" covers a missing
            // property.
            httpPost.addHeader("digi-middleware-auth-app-secret", iamApSecret);
        }
        
        // No route condition, or an empty one, sends no Cookie header at all.
        if (routeCondition != null) {
            
            Map<String, String> condition = routeCondition.getCondition();

            if (condition.size() != 0) {

                String cookie = "";
                
                // The order of the cookie pairs follows the map's own iteration order.
                for (Map.Entry<String, String> entry : condition.entrySet()) {

                    String conditionKey = entry.getKey();
                    String conditionValue = entry.getValue();

                    cookie += conditionKey + "=" + conditionValue + ";";
                }
                
                // Drops the trailing separator. For example, {a=1, b=2} builds "a=1;b=2;" and
                // becomes "a=1;b=2". The size check above keeps this from running on an empty
                // string.
                cookie = cookie.substring(0 , cookie.length() - 1);

                httpPost.addHeader("Cookie", cookie);
            }

        }

        Map<String, Object> profile = DWServiceContext.getContext().getProfile();

        if ( profile != null ) {
            Object tenantId = profile.get("tenantId");
            // A profile without a tenantId still adds a routerKey header, with a null value.
            httpPost.addHeader("routerKey", tenantId == null ? null : tenantId.toString());
        }

        //第三步: 添加参数＆呼叫服务
        String jsonString = DWGsonProvider.getGson().toJson(parameters, parameters.getClass());
        // The body is encoded as UTF-8, matching the charset declared in the Content-Type header.
        StringEntity stringEntity = new StringEntity(jsonString, StandardCharsets.UTF_8);
        httpPost.setEntity(stringEntity);
        
        //準備Fuse的參數
        OutboundConfig outboundConfig = getOutboundConfig(key);
        // The registry stays null if the Spring context or bean lookup throws. That failure is
        // logged only at debug level, and the null is still set on the config.
        CollectorRegistry collectorRegistry = null;
        try {
            ApplicationContext applicationContext = DWApplicationSpringUtils.getContext();
            collectorRegistry = applicationContext.getBean(CollectorRegistry.class);
        } catch (Exception e) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            String stackTrace = stringWriter.toString();
            log.debug("[ServiceClient] collectorRegistry: " + e.getMessage());
            log.debug("[ServiceClient] collectorRegistry: " + stackTrace);
        }
        outboundConfig.setCollectorRegistry(collectorRegistry);
        HttpRequestFuse httpRequestFuse = new HttpRequestFuse();
        
        //設置執行參數
        DWFuseParameter fuseParameter = new DWFuseParameter();
        // The prepared request reaches the fuse task under the key "httpPost".
        fuseParameter.set("httpPost", httpPost);
        
        //準備斷路器回傳物件
        DWFuseReturnResponse<String> response = new DWFuseReturnResponse("");
        //取得預設官方Option物件
        DWFuseOption option = DWFuseOption.getDefaultOption();
        // Switches off the default option's automatic fusing on HTTP status codes before
        // execution.
        option.setAutoFuseHttpStatusCode(false);
        log.debug("[ServiceClient] option: " + option);
        //斷路器執行
        response = DWFuseExecutor.execute(httpRequestFuse, fuseParameter, outboundConfig, option);
        
        //從Response取出字串回傳
        String result = response.getResponse();
        // Returns whatever string the fuse response holds; it was initialized to "" before
        // execution.
        return result;
    }

    /**
     * Same call with a null route condition, so no Cookie header is sent.
     */
    public String httpInvoke(String key, String url, Map<String,Object> parameters) throws Exception {
        String result = this.httpInvoke(key, url, parameters, null);
        return result;
    }

    /**
     * 用於建立一個存儲outbound相關訊息的物件
     * @param apiName
     * @return
     */
    private OutboundConfig getOutboundConfig(String apiName) {
        // Every outbound config shares the fixed group "serviceClient", and the caller's key
        // becomes the API name.
        return OutboundConfig.create("serviceClient",apiName);
    }
}
