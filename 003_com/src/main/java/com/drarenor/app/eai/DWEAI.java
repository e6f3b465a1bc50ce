/*
 * Builds and sends one JSON POST to the EAI server's /CROSS/RESTful endpoint and returns the
 * decoded JSON reply as a map. execute first checks protocol-specific rules. getHttpPost then
 * assembles routing headers from the type, protocol, host and service objects, along with tokens,
 * custom and callback headers, the caller's request id and a body shaped by the protocol. Finally
 * executeHttpRequest hands the request to the fuse executor under the "eai" outbound config. The
 * server URL, token provider and request headers come from Spring beans looked up on each call, so
 * a Spring context must be available before execute runs.
 */
package com.drarenor.app.eai;

import com.obnenia.component.eai.api.EaiAttachAppAuthPropertiesProvider;
import com.obnenia.component.eai.api.EaiPropertiesProvider;
import com.obnenia.component.eai.api.RequestHeaderProvider;
import com.obnenia.component.eai.api.SpringContextProvider;
import com.obnenia.component.eai.api.TokenProvider;
import com.drarenor.app.eai.util.MD5;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.module.spring.SpringContextUtils;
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
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

/**
 * façade for all request of EAI
 */
public class DWEAI {

    private static Log log = LogFactory.getLog(DWEAI.class);

    /**
     * Header names for the app credentials; attachAppAuthInfo adds each one only when the request
     * does not already carry it.
     */
    public static final String HEADER_IAM_API_APP_TOKEN = "digi-middleware-auth-app";
    public static final String HEADER_IAM_API_APP_SECRET = "digi-middleware-auth-app-secret";

    private static final String CONTENT_TYPE = "application/json; charset=utf-8";

    private DigiType digiType;

    private DigiProtocol digiProtocol;

    private DigiHost digiHost;

    private DigiService digiService;

    //目標服務的引數，例如:body
    private Map<String,Object> parameter;

    /**
     * Optional; sent as digi-datakey only when it is not blank.
     */
    private String digiDatakey;

    /**
     * Sent as digi-callback-callback, but only for async and fasync calls.
     */
    private String callback;

    /**
     * Extra request headers; getHttpPost gives keys a digi- prefix unless they already start with
     * it or are exactly routerKey.
     */
    private Map<String,String> customHeader;

    /**
     * Extra callback headers; getHttpPost gives keys a digi-callback- prefix unless they already
     * start with it.
     */
    private Map<String,String> customCallbackHeader;

    /**
     * Both header maps start empty so getHttpPost can iterate them even when no setter is called;
     * parameter is stored as given and later becomes the request body.
     */
    public DWEAI(DigiType digiType, DigiProtocol digiProtocol, DigiHost digiHost, DigiService digiService, Map<String,Object> parameter) {
        this.digiType = digiType;
        this.digiProtocol = digiProtocol;
        this.digiHost = digiHost;
        this.digiService = digiService;
        this.parameter = parameter;
        this.customHeader = new HashMap<>();
        this.customCallbackHeader = new HashMap <>();
    }



    /**
     * 執行request
     * @return response
     */
    public Map<String,Object> execute() throws Exception{
        // Rules are checked before any bean lookup or network call, so a bad combination fails
        // fast with IllegalStateException. ftp requires exactly async, so ftp combined with fasync
        // is rejected as well.
        if(digiProtocol.equals(DigiProtocol.ftp) && !digiType.equals(DigiType.async)){
            throw new IllegalStateException("DigiProtocol = ftp, DigiType must be async!!");
        }
        // serial needs zip_data and file_name in the parameter map, and ftp below needs zip_path
        // and file_name; only the presence of the keys is checked, not their values.
        if(digiProtocol.equals(DigiProtocol.serial)){
            if(!parameter.containsKey("zip_data")){
                throw new IllegalStateException("parameter must contain key - zip_data");
            }
            if(!parameter.containsKey("file_name")){
                throw new IllegalStateException("parameter must contain key - file_name");
            }
        }

        if(digiProtocol.equals(DigiProtocol.ftp)){
            if(!parameter.containsKey("zip_path")){
                throw new IllegalStateException("parameter must contain key - zip_path");
            }
            if(!parameter.containsKey("file_name")){
                throw new IllegalStateException("parameter must contain key - file_name");
            }
        }



        HttpPost httpPost = getHttpPost();

        Map<String,Object> result = executeHttpRequest(httpPost);

        return result;
    }

    /**
     * Builds the request in a fixed order: base headers, tokens, digi-key, optional datakey,
     * callback headers, custom headers, request id, body, then app credentials. Because addHeader
     * appends rather than replaces, a custom header whose name matches a built-in one produces two
     * header lines.
     */
    private HttpPost getHttpPost() throws Exception{

        EaiPropertiesProvider eaiPropertiesProvider = SpringContextUtils.getBean(EaiPropertiesProvider.class);
        //EAI服務url
        String url = eaiPropertiesProvider.getServerUrl();
        // The endpoint is the configured server URL with /CROSS/RESTful appended directly, with no
        // separator handling.
        HttpPost httpPost = new HttpPost(url+"/CROSS/RESTful");
        httpPost.addHeader("Content-Type",CONTENT_TYPE);

        //add headers
        httpPost.addHeader("digi-type",digiType.value());
        httpPost.addHeader("digi-protocol",digiProtocol.value());

        //java物件轉json save in header
        String digiHostJson = digiHost.toJSON();
        httpPost.addHeader("digi-host", digiHost.toJSON());
        String digiServiceJson = digiService.toJSON();
        httpPost.addHeader("digi-service", digiServiceJson);

        //token
        TokenProvider tokenProvider = SpringContextUtils.getBean(TokenProvider.class);
        String token = tokenProvider.get();
        // digi-token is sent only for a non-blank token, whereas the async branch below sends an
        // empty callback token in that case.
        if(!StringUtils.isBlank(token)){
            httpPost.addHeader("digi-token",token);
        }

        // The security token is generated from the current DWSecurityContext and is sent on every
        // request.
        httpPost.addHeader("security-token", DWSecurityTokenUtil.generateSecurityToken(DWSecurityContext.getSecurityContext()));

        //digi-key: host json + service json 的 MD5 (大寫)
        String digiKey = MD5.generate(digiHostJson + digiServiceJson).toUpperCase();
        httpPost.addHeader("digi-key", digiKey);

        if(!StringUtils.isBlank(digiDatakey)){
            httpPost.addHeader("digi-datakey",digiDatakey);
        }

        //若是為非同步，需加入callback token, callback
        if(DigiType.async.equals(digiType) || DigiType.fasync.equals(digiType)){
            // A null or blank token becomes an empty string, so the callback-token header is
            // always present on async and fasync requests.
            if(StringUtils.isBlank(token)){
                token="";
            }
                httpPost.addHeader("digi-callback-token",token);

            httpPost.addHeader("digi-callback-callback",callback);
        }

        //add custom headers
        for(Map.Entry<String,String> entry : customHeader.entrySet()){
            String key = entry.getKey();
            String value = entry.getValue();
            //if already start with digi-, add as is
            if(key.startsWith("digi-")){
                httpPost.addHeader(key,value);
            }else if ("routerKey".equals(key)) {
                httpPost.addHeader(key,value);
            } else {
                httpPost.addHeader("digi-"+key,value);
            }
        }

        //add custom callback headers
        for(Map.Entry<String,String> entry : customCallbackHeader.entrySet()){
            String key = entry.getKey();
            String value = entry.getValue();
            //if already start with digi-callback-, add as is
            if(key.startsWith("digi-callback-")){
                httpPost.addHeader(key,value);
            }else{
                httpPost.addHeader("digi-callback-"+key,value);
            }
        }

        //request ID
        RequestHeaderProvider requestHeaderProvider = SpringContextUtils.getBean(RequestHeaderProvider.class);
        String digiReqid = (String) requestHeaderProvider.get().getOrDefault("digi-reqid","");
        String callbackParentDigiReqid = (String) requestHeaderProvider.get().getOrDefault("digi-callback-parent-reqid",digiReqid);

        httpPost.addHeader("digi-callback-parent-reqid",callbackParentDigiReqid);

        //根據protocol填入body，目標服務的引數，例如:body
        StringEntity stringEntity = new StringEntity("", StandardCharsets.UTF_8);
        switch (digiProtocol){
            // raw wraps the parameter twice, so {a:1} becomes {"std_data":{"parameter":{"a":1}}}.
            case raw:{
                //RAW 模式: HTTP流量為json格式，key為 std_data 存放body, std_data必須對映目標服務的引數 param
                Map<String,Object> parameterJo = new HashMap<>();
                parameterJo.put("parameter",parameter);
                Map<String,Object> stdDataJo = new HashMap<>();
                stdDataJo.put("std_data",parameterJo);
                String stdDataJoJson = DWGsonProvider.getGson().toJson(stdDataJo);
                stringEntity = new StringEntity(stdDataJoJson,StandardCharsets.UTF_8);
                break;
            }
            // serial and ftp send the parameter map itself as the JSON body, including the zip and
            // file keys checked in execute.
            case serial:{
                //SERIAL 模式: 直接將引數轉為json
                String serialBody = DWGsonProvider.getGson().toJson(parameter);
                stringEntity = new StringEntity(serialBody,StandardCharsets.UTF_8);
                break;
            }
            case ftp:{
                //FTP 模式: 直接將引數轉為json
                String ftpBody = DWGsonProvider.getGson().toJson(parameter);
                stringEntity = new StringEntity(ftpBody,StandardCharsets.UTF_8);
                break;
            }
        }
        
        // append middleware-app related infos
        String prod = getDigiService() == null ? null : getDigiService().getProd();
        attachAppAuthInfo(prod, httpPost);
        
        httpPost.setEntity(stringEntity);

        return httpPost;
    }

    /**
     * Sends the request through DWFuseExecutor with the "eai" outbound config and converts the
     * JSON reply into a map. The default fuse option is used, with automatic fusing on HTTP status
     * codes switched off.
     */
    private Map<String,Object> executeHttpRequest(HttpPost httpPost) throws Exception{

        OutboundConfig outboundConfig = getOutboundConfig();

        // The Prometheus registry is optional: if the Spring lookup fails, the message and stack
        // trace are logged only at debug level and the config receives null, so the request still
        // goes out.
        CollectorRegistry collectorRegistry = null;
        try {
            SpringContextProvider springContextProvider = SpringContextUtils.getBean(SpringContextProvider.class);
            ApplicationContext applicationContext = springContextProvider.getApplicatioSpringContext();
            collectorRegistry = applicationContext.getBean(CollectorRegistry.class);
        }catch (Exception e){
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            String stackTrace = stringWriter.toString();

            log.debug("[DWEAI] collectorRegistry: "+e.getMessage());
            log.debug("[DWEAI] collectorRegistry: "+stackTrace);
        }

        outboundConfig.setCollectorRegistry(collectorRegistry);

        /* send request message with fuse lib */
        DWEAIFuse eaiFuse = new DWEAIFuse();
        DWFuseParameter fuseParameter = new DWFuseParameter();
        fuseParameter.set("httpPost", httpPost);

        // This placeholder response is replaced by the executor's result before it is read.
        DWFuseReturnResponse<JSONObject> response = new DWFuseReturnResponse<>(new JSONObject());
        DWFuseOption option = DWFuseOption.getDefaultOption();
        option.setAutoFuseHttpStatusCode(false);

        log.debug("[DWEAI] option: "+ option);

        response = DWFuseExecutor.execute(eaiFuse, fuseParameter, outboundConfig, option);
        JSONObject responseJo = response.getResponse();

        // org.json toMap turns nested objects and arrays into Maps and Lists.
        return  responseJo.toMap();
    }

    public void setDigiDatakey(String digiDatakey) {
        this.digiDatakey = digiDatakey;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    public void setCustomHeader(Map<String, String> customHeader) {
        this.customHeader = customHeader;
    }

    public void setCustomCallbackHeader(Map<String, String> customCallbackHeader) {
        this.customCallbackHeader = customCallbackHeader;
    }

    public DigiService getDigiService() {
        return digiService;
    }

    public DigiHost getDigiHost() {
        return digiHost;
    }

    public String getDigiDatakey() {
        return digiDatakey;
    }

    public Map<String, String> getCustomHeader() {
        return customHeader;
    }

    public Map<String, String> getCustomCallbackHeader() {
        return customCallbackHeader;
    }

    public String getCallback() {
        return callback;
    }

    /**
     * Each call asks OutboundConfig.create for the config under the fixed key eai.
     */
    private OutboundConfig getOutboundConfig(){

        String key = "eai";

        OutboundConfig outboundConfig = OutboundConfig.create(key);

        return outboundConfig;
    }

    /**
     * Adds the app token and the app secret independently. Each is added only when the request
     * lacks that header, the configured value is non-null and non-empty, and prod is not excluded.
     * Because it is static and accepts any HttpRequest, it can also decorate requests built
     * elsewhere.
     */
    public static void attachAppAuthInfo(String prod, HttpRequest request) {
        EaiAttachAppAuthPropertiesProvider eaiAttachAppAuthPropertiesProvider = SpringContextUtils.getBean(EaiAttachAppAuthPropertiesProvider.class);
        if(!request.containsHeader(DWEAI.HEADER_IAM_API_APP_TOKEN)){
            String apToken = eaiAttachAppAuthPropertiesProvider.getAppToken();
            if(apToken != null && !apToken.isEmpty() && !eaiAttachAppAuthPropertiesProvider.isExclude(prod)){
                request.addHeader(DWEAI.HEADER_IAM_API_APP_TOKEN, apToken);
            }
        }
        if(!request.containsHeader(DWEAI.HEADER_IAM_API_APP_SECRET)){
            String apSecret = eaiAttachAppAuthPropertiesProvider.getAppSecret();
            if(apSecret != null && !apSecret.isEmpty() && !eaiAttachAppAuthPropertiesProvider.isExclude(prod)){
                request.addHeader(DWEAI.HEADER_IAM_API_APP_SECRET, apSecret);
            }
        }
    }
    
    /**
     * For callback requests, the configured callback id takes the place of the product in the
     * exclusion check.
     */
    public static void attachCallbackAppAuthInfo(HttpRequest request) {
        EaiAttachAppAuthPropertiesProvider eaiAttachAppAuthPropertiesProvider = SpringContextUtils.getBean(EaiAttachAppAuthPropertiesProvider.class);
        attachAppAuthInfo(eaiAttachAppAuthPropertiesProvider.getCallbackId(), request);
    }
}
