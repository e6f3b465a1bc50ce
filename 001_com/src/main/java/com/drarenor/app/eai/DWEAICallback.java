/*
 * Sends the result of an EAI request back to the caller as a JSON POST, built from the execution
 * code, SQL code, description and parameter map. There are two ways to send it. decentralization
 * uses a request header map supplied by the caller, attaches app auth info and records the body
 * for logging. execute reads headers from the current request context and adds a security token.
 * Both build the request, set the load-balance flag, and hand the post to executeHttpRequest,
 * which runs DWEAICallbackFuse through DWFuseExecutor and turns the returned JSON into a map.
 */
package com.drarenor.app.eai;

import com.obnenia.component.eai.api.EaiConfigProvider;
import com.obnenia.component.eai.api.EaiRequestContextProvider;
import com.obnenia.component.eai.api.EaiSpringContextProvider;
import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.service.DWEAIFasyncTaskResult;
import com.drarenor.gateway.fuse.DWFuseExecutor;
import com.drarenor.gateway.fuse.config.OutboundConfig;
import com.drarenor.gateway.fuse.exception.DWBrokenCircuitException;
import com.drarenor.gateway.fuse.exception.DWOverLimitException;
import com.drarenor.gateway.fuse.execute.DWFuseOption;
import com.drarenor.gateway.fuse.execute.DWFuseParameter;
import com.drarenor.gateway.fuse.execute.DWFuseReturnResponse;
import com.drarenor.gateway.service.permission.DWSecurityContext;
import com.drarenor.gateway.service.permission.util.DWSecurityTokenUtil;
import com.drarenor.http.context.DWLoadBalanceUtils;

import io.prometheus.client.CollectorRegistry;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

/**
 * Instances are single-use carriers: constructor values plus optional setters feed one build, and
 * decentralization also writes requestHeader, isLmcLog and body onto the instance for the fuse to
 * read.
 */
public class DWEAICallback {

    private static Log log = LogFactory.getLog(DWEAICallback.class);

    private static final String CONTENT_TYPE = "application/json; charset=utf-8";

    private static final String SERVICE_NAME_CALLBACK = "service-name-callback";

    /**
     * code, sqlCode and description become std_data.execution.code, sql_code and description in
     * the JSON body.
     */
    private String code;
    private String sqlCode;
    private String description;
    private Map<String, Object> parameter;
    private String digiDatakey;
    private String digiSrvcode;
    private String digiReqid;
    /**
     * Entries in customHeader are sent with a digi- prefix unless they already start with digi- or
     * equal routerKey exactly; the setter replaces the whole map.
     */
    private Map<String, String> customHeader = new HashMap<>();
    /**
     * Entries in customCallbackHeader are sent with a digi-callback- prefix unless they already
     * have it.
     */
    private Map<String, String> customCallbackHeader = new HashMap<>();

    /**
     * Stays an empty map on the execute path; only decentralization replaces it, and the fuse
     * reads it for LMC logging.
     */
    private Map<String, Object> requestHeader = new HashMap<>();

    /**
     * Stays empty on the execute path; only getDecentralizationHttpPost fills it with the same
     * std_data map that is serialized into the request.
     */
    private Map<String, Object> body = new HashMap<>();
    /**
     * Stays false unless decentralization is called, so execute never turns on LMC logging in the
     * fuse.
     */
    private boolean isLmcLog = false;

    /**
     * 创建回呼对象并初始化必要参数.
     * 此构造函数初始化DWEAICallback对象，设置回呼所需的服务代码、错误代码、SQL代码、错误描述和参数.
     * 
     * @param digiSrvcode 服务代码，用于标识具体请求的服务
     * @param digiReqid 请求ID，用于追踪请求的唯一标识
     * @param code 错误代码，表示请求处理的结果状态
     * @param sqlCode SQL代码，表示SQL执行的结果状态
     * @param description 错误描述，解释请求结果的具体含义
     * @param parameter 请求参数，包含请求相关的键值对数据
     */
    public DWEAICallback(final String digiSrvcode, final String digiReqid, final String code, final String sqlCode,
            final String description, final Map<String, Object> parameter) {
        this.digiSrvcode = digiSrvcode;
        this.digiReqid = digiReqid;
        this.code = code;
        this.sqlCode = sqlCode;
        this.description = description;
        // The parameter map is kept by reference and serialized when the post is built, so changes
        // made to it before then appear in the body.
        this.parameter = parameter;
    }

    public DWEAICallback(final String digiReqid, final DWEAIFasyncTaskResult eaiFasyncTaskResult) {
        // When the task result carries no service code, DigiSrvcode.success is used.
        this.digiSrvcode =
                eaiFasyncTaskResult.getDigiSrvcodeOrDefault(DigiSrvcode.success).value();
        this.digiReqid = digiReqid;
        this.code = eaiFasyncTaskResult.getCode();
        this.sqlCode = eaiFasyncTaskResult.getSqlCode();
        this.description = eaiFasyncTaskResult.getDescription();
        this.parameter = eaiFasyncTaskResult.getParameter();
    }

    /**
     * 去中心化回调，使用传入的请求头发送回调请求.
     * @param requestHeader 来源请求头，其中digi-callback-*与routerkey会被转发
     * @param isLmcLog LMC日志标志，传入fuse参数
     * @return 处理结果
     */
    public Map<String, Object> decentralization(final Map<String, Object> requestHeader,
            final boolean isLmcLog) {

        // These fields must be set before executeHttpRequest, because that method passes them to
        // the fuse as parameters.
        this.requestHeader = requestHeader;
        this.isLmcLog = isLmcLog;
        // init HttpPost
        HttpPost httpPost = getDecentralizationHttpPost();

        // init Loadbalance.
        EaiRequestContextProvider requestContextProvider = (EaiRequestContextProvider) SpringContextUtils.getBean(
                "eaiRequestContextProvider");
        // The flag is set after the post is built but before executeHttpRequest, which stores the
        // setting into a new HttpContext; a service-name callback URL turns load balancing on.
        if (StringUtils.isNotBlank(requestContextProvider.getRequestHeaderCallbackServicenameurl(""))) {
            DWLoadBalanceUtils.setLoadBalanceFlag(true);
        }
        else {
            DWLoadBalanceUtils.setLoadBalanceFlag(false);
        }

        // execute request
        Map<String, Object> result = executeHttpRequest(httpPost);

        // The map is the fuse's JSON response: a headers object of digi- headers, messageBody, and
        // eai-response-http-status when the response had a body.
        return result;
    }


    /**
     * The context-driven path: headers come from the current request context, and requestHeader,
     * body and isLmcLog keep their defaults.
     */
    public Map<String, Object> execute() {
        HttpPost httpPost = getHttpPost();
        Map<String, Object> result = executeHttpRequest(httpPost);
        return result;
    }

    /**
     * The first non-blank of three request-header URLs wins: the service-name URL, then the
     * callback URL, then the local URL. The local URL is returned even when blank, so the result
     * can be blank.
     */
    private String getCallbackUrl() {
        String callbackUrl = null;
        EaiRequestContextProvider requestContextProvider = (EaiRequestContextProvider) SpringContextUtils.getBean(
                "eaiRequestContextProvider");
        // caller that supports apigw loadbalance
        callbackUrl = requestContextProvider.getRequestHeaderCallbackServicenameurl("");
        if (StringUtils.isNotBlank(callbackUrl)) {
            return callbackUrl;
        }
        // caller that supports fcc
        callbackUrl = requestContextProvider.getRequestHeaderCallbackUrl("");
        if (StringUtils.isNotBlank(callbackUrl)) {
            return callbackUrl;
        }
        // caller that doesn't support apigw loadbalance and fcc
        callbackUrl = requestContextProvider.getRequestHeaderCallbackLocalUrl("");
        return callbackUrl;
    }



    private HttpPost getDecentralizationHttpPost() {
        // decide eai server url to request
        String callbackUrl = getCallbackUrl();
        // Unlike getHttpPost, this path has no fallback to the configured server URL, so the URL
        // from getCallbackUrl is used as it is.
        HttpPost httpPost = new HttpPost(callbackUrl);
        // Header
        httpPost.addHeader("Content-Type", CONTENT_TYPE);
        // digi-datakey is sent only when setDigiDatakey was given a non-blank value.
        if (!StringUtils.isBlank(this.digiDatakey)) {
            httpPost.addHeader("digi-datakey", this.digiDatakey);
        }
        httpPost.addHeader("digi-srvcode", this.digiSrvcode);
        httpPost.addHeader("digi-reqid", this.digiReqid);
        // get host server version
        EaiConfigProvider configProvider = (EaiConfigProvider) SpringContextUtils
                .getBean("eaiConfigProvider");
        String digiSrvver = configProvider.getEaiHostVer();
        httpPost.addHeader("digi-srvver", digiSrvver);
        // From the supplied header map, only keys starting with digi-callback- (case-sensitive) or
        // equal to routerkey in any case are forwarded; each value is turned into text with
        // String.valueOf.
        for (Map.Entry<String, Object> entry: requestHeader.entrySet()) {
            String key = entry.getKey();
            String value = String.valueOf(entry.getValue());
            if (key.startsWith("digi-callback-") || "routerkey".equalsIgnoreCase(key)) {
                httpPost.addHeader(key, value);
            }
        }
        // 自定义Header支持
        for (Map.Entry<String, String> entry: this.customHeader.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Examples: tenant becomes digi-tenant, digi-x stays digi-x, routerKey stays
            // routerKey, but routerkey in lower case becomes digi-routerkey because this check is
            // case-sensitive.
            if (key.startsWith("digi-")) {
                httpPost.addHeader(key, value);
            }
            else if ("routerKey".equals(key)) {
                httpPost.addHeader(key, value);
            }
            else {
                httpPost.addHeader("digi-" + key, value);
            }
        }
        // For example, url becomes digi-callback-url, while digi-callback-url is sent unchanged.
        for (Map.Entry<String, String> entry: this.customCallbackHeader.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (key.startsWith("digi-callback-")) {
                httpPost.addHeader(key, value);
            }
            else {
                httpPost.addHeader("digi-callback-" + key, value);
            }
        }
        // build parameters
        Map<String, Object> resultJoNew = new HashMap<>();
        // Resulting body:
        // {"std_data":{"execution":{"code":..,"sql_code":..,"description":..},"parameter":..}}.
        Map<String, Object> executionJoNew = new HashMap<>();
        executionJoNew.put("code", code);
        executionJoNew.put("sql_code", sqlCode);
        executionJoNew.put("description", description);
        Map<String, Object> stdDataJoNew = new HashMap<>();
        stdDataJoNew.put("execution", executionJoNew);
        stdDataJoNew.put("parameter", parameter);
        resultJoNew.put("std_data", stdDataJoNew);
        // The map is kept on the instance so executeHttpRequest can pass it to the fuse as body
        // for LMC logging.
        this.body = resultJoNew;
        // add app and act info
        DWEAI.attachCallbackAppAuthInfo(httpPost);
        // set body
        StringEntity stringEntityNew =
                new StringEntity(DWGsonProvider.getGson().toJson(resultJoNew), StandardCharsets.UTF_8);
        // The JSON is encoded as UTF-8, matching the charset in CONTENT_TYPE.
        httpPost.setEntity(stringEntityNew);
        return httpPost;
    }

    /**
     * Differs from the decentralization build in four ways: it falls back to the configured server
     * URL, uses getHostVer instead of getEaiHostVer, adds a security token instead of app auth
     * info, and leaves this.body untouched.
     */
    private HttpPost getHttpPost() {
        String url = null;
        url = getCallbackUrl();
        EaiRequestContextProvider requestContextProvider = (EaiRequestContextProvider) SpringContextUtils.getBean(
                "eaiRequestContextProvider");
        // The service-name URL is read again here only to choose the load-balance flag; the URL
        // used for the post already came from getCallbackUrl.
        if (StringUtils.isNotBlank(requestContextProvider.getRequestHeaderCallbackServicenameurl(""))) {
            DWLoadBalanceUtils.setLoadBalanceFlag(true);
        }
        else {
            DWLoadBalanceUtils.setLoadBalanceFlag(false);
        }
        // get host server url
        EaiConfigProvider configProvider =
                (EaiConfigProvider) SpringContextUtils.getBean("eaiConfigProvider");
        // With no caller-provided URL, the post goes to the configured server URL plus
        // /CROSS/RESTful/callback.
        if (StringUtils.isBlank(url)) {
            // decide eai server url to request
            url = configProvider.getServerUrl() + "/CROSS/RESTful/callback";
        }
        HttpPost httpPost = new HttpPost(url);
        // Header
        httpPost.addHeader("Content-Type", CONTENT_TYPE);
        if (!StringUtils.isBlank(this.digiDatakey)) {
            httpPost.addHeader("digi-datakey", this.digiDatakey);
        }
        httpPost.addHeader("digi-srvcode", this.digiSrvcode);
        httpPost.addHeader("digi-reqid", this.digiReqid);
        // get host server version
        String digiSrvver = configProvider.getHostVer();
        // The server version comes from getHostVer here, while the decentralization path uses
        // getEaiHostVer.
        httpPost.addHeader("digi-srvver", digiSrvver);
        // generate and add secure token
        try {
            // Any failure while creating the token stops the build with a RuntimeException, so no
            // callback is sent without the header.
            httpPost.addHeader("security-token",
                    DWSecurityTokenUtil.generateSecurityToken(DWSecurityContext.getSecurityContext()));
        }
        catch (Exception e) {
            throw new RuntimeException("generateSecurityToken failed!", e);
        }
        // Same forwarding rule as the decentralization path, applied to the headers of the current
        // request context.
        for (Map.Entry<String, Object> entry: requestContextProvider.getRequestHeader().entrySet()) {
            String key = entry.getKey();
            String value = String.valueOf(entry.getValue());
            if (key.startsWith("digi-callback-") || "routerkey".equalsIgnoreCase(key)) {
                httpPost.addHeader(key, value);
            }
        }
        // 自定义Header支持
        for (Map.Entry<String, String> entry: this.customHeader.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Same prefix mapping as in getDecentralizationHttpPost: keys are kept if they start
            // with digi- or equal routerKey exactly, and all others get digi-.
            if (key.startsWith("digi-")) {
                httpPost.addHeader(key, value);
            }
            else if ("routerKey".equals(key)) {
                httpPost.addHeader(key, value);
            }
            else {
                httpPost.addHeader("digi-" + key, value);
            }
        }
        // Callback headers follow the same rule: keys lacking the digi-callback- prefix get it.
        for (Map.Entry<String, String> entry: this.customCallbackHeader.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (key.startsWith("digi-callback-")) {
                httpPost.addHeader(key, value);
            }
            else {
                httpPost.addHeader("digi-callback-" + key, value);
            }
        }
        // build parameters
        Map<String, Object> resultJoNew = new HashMap<>();
        // The body has the same std_data layout as in the decentralization path.
        Map<String, Object> executionJoNew = new HashMap<>();
        executionJoNew.put("code", code);
        executionJoNew.put("sql_code", sqlCode);
        executionJoNew.put("description", description);
        Map<String, Object> stdDataJoNew = new HashMap<>();
        stdDataJoNew.put("execution", executionJoNew);
        stdDataJoNew.put("parameter", parameter);
        resultJoNew.put("std_data", stdDataJoNew);
        // set body
        StringEntity stringEntityNew =
                new StringEntity(DWGsonProvider.getGson().toJson(resultJoNew), StandardCharsets.UTF_8);
        httpPost.setEntity(stringEntityNew);

        return httpPost;
    }

    /**
     * 执行HTTP请求并处理响应结果.
     * 
     * 此方法负责设置请求上下文、配置请求选项、从 Spring 容器获取 CollectorRegistry 
     * 并设置到 outboundConfig 中，再通过DWFuseExecutor执行请求.
     * 
     * @param httpPost 要执行的HTTP POST请求对象
     * @return 包含响应数据的Map
     */
    private Map<String, Object> executeHttpRequest(HttpPost httpPost) {
        // Each call gets a fresh context. storeSetting runs after the load-balance flag was set,
        // and the fuse calls restoreSetting on this context before each attempt.
        HttpContext httpContext = new BasicHttpContext();
        DWLoadBalanceUtils.storeSetting(httpContext);

        // The outbound settings are read under the key eai.
        OutboundConfig outboundConfig = getOutboundConfig();
        CollectorRegistry collectorRegistry = null;
        // Metrics are optional: any failure to find a CollectorRegistry is logged only at debug
        // level, and the registry stays null.
        try {
            EaiSpringContextProvider springContextProvider = (EaiSpringContextProvider) SpringContextUtils.getBean(
                    "eaiSpringContextProvider");
            ApplicationContext applicationContext = springContextProvider.getApplicatioSpringContext();
            // 从 Spring 容器获取注册的 CollectorRegistry 实例
            collectorRegistry = applicationContext.getBean(CollectorRegistry.class);
        }
        catch (Exception e) {
            // The stack trace is rendered to a string so it can go through the debug log.
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            String stackTrace = stringWriter.toString();
            log.debug("[DWEAI] collectorRegistry: " + e.getMessage());
            log.debug("[DWEAI] collectorRegistry: " + stackTrace);
        }
        // 将 collectorRegistry 设置到 outboundConfig 中（获取失败时为 null）
        outboundConfig.setCollectorRegistry(collectorRegistry);
        // 获取fuse内部处理callback的class
        DWEAICallbackFuse eaiCallbackFuse = new DWEAICallbackFuse();

        // The fuse reads its inputs by these exact names: httpPost, httpContext, requestHeader,
        // body and isLmcLog.
        DWFuseParameter fuseParameter = new DWFuseParameter();
        fuseParameter.set("httpPost", httpPost);
        fuseParameter.set("httpContext", httpContext);

        // 初始化返回response
        DWFuseReturnResponse<JSONObject> response = new DWFuseReturnResponse<JSONObject>(new JSONObject());

        // The default option is changed here with auto-fuse on HTTP status turned off. The fuse
        // itself throws DWServerErrorException for 413, 429, 502, 503 and 504.
        DWFuseOption option = DWFuseOption.getDefaultOption();
        // 設定 fuse
        option.setAutoFuseHttpStatusCode(false);
        log.debug("[DWEAI] option: " + option);
        // 加入fuse 参数
        fuseParameter.set("requestHeader", requestHeader);
        // On the execute path these are the field defaults: an empty header map, an empty body and
        // false.
        fuseParameter.set("body", body);
        fuseParameter.set("isLmcLog", isLmcLog);
        // Every failure, including over-limit and broken-circuit cases, is rethrown as
        // DWRuntimeException with the original message and cause.
        try {
            response = DWFuseExecutor.execute(eaiCallbackFuse, fuseParameter, outboundConfig, option);

        }
        catch (DWOverLimitException e) {
            throw new DWRuntimeException(e.getMessage(), e);
        }
        catch (DWBrokenCircuitException e) {
            throw new DWRuntimeException(e.getMessage(), e);
        }
        catch (Exception e) {
            throw new DWRuntimeException(e.getMessage(), e);
        }
        // JSONObject.toMap also converts nested objects, such as headers, into maps.
        JSONObject responseJo = response.getResponse();
        return responseJo.toMap();
    }

    /**
     * Call before execute or decentralization; a blank value leaves the digi-datakey header out.
     */
    public void setDigiDatakey(String digiDatakey) {
        this.digiDatakey = digiDatakey;
    }

    /**
     * Replaces the default empty map; a null map would fail when the post is built and the entries
     * are iterated.
     */
    public void setCustomHeader(Map<String, String> customHeader) {
        this.customHeader = customHeader;
    }

    public void setCustomCallbackHeader(Map<String, String> customCallbackHeader) {
        this.customCallbackHeader = customCallbackHeader;
    }

    public Map<String, String> getCustomCallbackHeader() {
        return this.customCallbackHeader;
    }

    /**
     * A fresh config is created on every request and then given that request's CollectorRegistry.
     */
    private OutboundConfig getOutboundConfig() {
        final String key = "eai";
        return OutboundConfig.create(key);
    }

}
