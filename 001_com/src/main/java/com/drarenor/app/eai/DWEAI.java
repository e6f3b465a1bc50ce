/*
 * Builds an HTTP POST to the server's /CROSS/RESTful endpoint that describes one service call
 * through digi-* headers and a JSON body, runs it through a fuse executor, and returns the JSON
 * response as a map. execute first checks the rules for each protocol. getHttpPost then assembles
 * headers from the instance fields and from request-context and config beans looked up in the
 * Spring context. executeHttpRequest runs the request with the outbound config named eai and a
 * metrics registry when one is found. The static auth helpers add app token and secret headers and
 * accept any HttpRequest.
 */
package com.drarenor.app.eai;

import com.obnenia.component.eai.api.EaiConfigProvider;
import com.obnenia.component.eai.api.EaiRequestContextProvider;
import com.obnenia.component.eai.api.EaiSpringContextProvider;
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

public class DWEAI {

    private static Log log = LogFactory.getLog(DWEAI.class);

    public static final String HEADER_IAM_API_APP_TOKEN = "digi-middleware-auth-app";
    public static final String HEADER_IAM_API_APP_SECRET = "digi-middleware-auth-app-secret";
    private static final String CONTENT_TYPE = "application/json; charset=utf-8";

    /**
     * The type, protocol, host, service and parameters are fixed at construction; the optional
     * fields below are filled through setters before execute is called.
     */
    private DigiType digiType;
    private DigiProtocol digiProtocol;
    private DigiHost digiHost;
    private DigiService digiService;
    private Map<String, Object> parameter;
    private String digiDatakey;
    private String callback;
    private Map<String, String> customHeader;
    private Map<String, String> customCallbackHeader;

    /**
     * When non-null, this replaces the configured server URL as the request base.
     */
    private String customServerUrl;

    public DWEAI(DigiType digiType, DigiProtocol digiProtocol, DigiHost digiHost, DigiService digiService, Map<String, Object> parameter) {
        this.digiType = digiType;
        this.digiProtocol = digiProtocol;
        this.digiHost = digiHost;
        this.digiService = digiService;
        this.parameter = parameter;
        // Both maps start empty so getHttpPost can iterate them directly; the setters replace them
        // wholesale.
        this.customHeader = new HashMap<String, String>();
        this.customCallbackHeader = new HashMap<String, String>();
    }

    /**
     * Each call builds a fresh request from the current field values. When a protocol rule is
     * broken it throws IllegalStateException before any request is built or sent.
     */
    public Map<String, Object> execute() throws Exception {
        // Only async is accepted with ftp; both sync and fasync fail this check.
        if (digiProtocol.equals(DigiProtocol.ftp) && !digiType.equals(DigiType.async)) {
            throw new IllegalStateException("DigiProtocol = ftp, DigiType must be async!!");
        }

        if (digiProtocol.equals(DigiProtocol.serial)) {
            // Only the presence of each key is checked, so a key mapped to null still passes.
            if (!parameter.containsKey("zip_data")) {
                throw new IllegalStateException("parameter must contain key - zip_data");
            }
            if (!parameter.containsKey("file_name")) {
                throw new IllegalStateException("parameter must contain key - file_name");
            }
        }

        if (digiProtocol.equals(DigiProtocol.ftp)) {
            if (!parameter.containsKey("zip_path")) {
                throw new IllegalStateException("parameter must contain key - zip_path");
            }
            if (!parameter.containsKey("file_name")) {
                throw new IllegalStateException("parameter must contain key - file_name");
            }
        }

        final HttpPost httpPost = getHttpPost();

        final Map<String, Object> result = executeHttpRequest(httpPost);

        return result;
    }

    private HttpPost getHttpPost() throws Exception {

        final EaiConfigProvider configProvider = (EaiConfigProvider) SpringContextUtils.getBean(EaiConfigProvider.BEAN_NAME);

        String url = null;
        // A custom URL wins whenever it is non-null, even if empty; in every case the path
        // /CROSS/RESTful is appended to the chosen base.
        if (getCustomServerUrl() != null) {
            url = getCustomServerUrl();
        } else {
            url = configProvider.getServerUrl();
        }

        // httpPost
        HttpPost httpPost = new HttpPost(url + "/CROSS/RESTful");
        httpPost.addHeader("Content-Type", CONTENT_TYPE);
        httpPost.addHeader("digi-type", digiType.value());
        httpPost.addHeader("digi-protocol", digiProtocol.value());
        String digiHostJson = digiHost.toJSON();
        httpPost.addHeader("digi-host", digiHost.toJSON());
        String digiServiceJson = digiService.toJSON();
        httpPost.addHeader("digi-service", digiServiceJson);

        final EaiRequestContextProvider requestContextProvider = (EaiRequestContextProvider) SpringContextUtils.getBean(EaiRequestContextProvider.BEAN_NAME);
        String token = requestContextProvider.getToken();
        // digi-token is left out when the token is null, empty or whitespace, while security-token
        // below is always sent.
        if(!StringUtils.isBlank(token)){
            httpPost.addHeader("digi-token", token);
        }
        httpPost.addHeader("security-token", DWSecurityTokenUtil.generateSecurityToken(DWSecurityContext.getSecurityContext()));

        // digi-key is the upper-cased result of MD5.generate over the host JSON followed by the
        // service JSON, so any change in either object's serialised text changes the key.
        String digiKey = MD5.generate(digiHostJson + digiServiceJson).toUpperCase();
        httpPost.addHeader("digi-key", digiKey);
        if (!StringUtils.isBlank(digiDatakey)) {
            httpPost.addHeader("digi-datakey", digiDatakey);
        }

        // setup digi-type [async] - request header
        if (DigiType.async.equals(digiType) || DigiType.fasync.equals(digiType)) {
            if (StringUtils.isBlank(token)) {
                token = "";
            }
            httpPost.addHeader("digi-callback-token", token);
            httpPost.addHeader("digi-callback-callback", callback);
        }

        // setup custom header(digi-{key}) - request header
        for(Map.Entry<String, String> entry : customHeader.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (key.startsWith("digi-")) {
                httpPost.addHeader(key, value);
            } else if ("routerKey".equals(key)) {
                httpPost.addHeader(key, value);
            } else {
                httpPost.addHeader("digi-" + key, value);
            }
        }

        // setup custom callback header(digi-callback-{key}) - request header
        for(Map.Entry<String, String> entry : customCallbackHeader.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (key.startsWith("digi-callback-")) {
                httpPost.addHeader(key, value);
            } else {
                httpPost.addHeader("digi-callback-" + key, value);
            }
        }

        // setup parent request id. get/return the current request id that web server issued. (for 追查digi-request)
        String digiReqid = requestContextProvider.getRequestHeaderDigiReqid("");
        String callbackParentDigiReqid = requestContextProvider.getRequestHeaderCallbackParentDigiReqid(digiReqid);
        httpPost.addHeader("digi-callback-parent-reqid", callbackParentDigiReqid);

        // Protocols other than raw, serial and ftp keep this empty UTF-8 body.
        StringEntity stringEntity = new StringEntity("", StandardCharsets.UTF_8);
        switch (digiProtocol) {
            case raw:
                // raw nests the parameters two levels deep, e.g. a map {a:1} is sent as
                // {std_data:{parameter:{a:1}}}.
                Map<String, Object> parameterJo = new HashMap<>();
                parameterJo.put("parameter", parameter);

                Map<String, Object> stdDataJo = new HashMap<>();
                stdDataJo.put("std_data", parameterJo);
                String stdDataJoJson = DWGsonProvider.getGson().toJson(stdDataJo);
                stringEntity = new StringEntity(stdDataJoJson, StandardCharsets.UTF_8);
                break;
            case serial:
                // serial and ftp send the parameter map itself as the body, including the zip and
                // file_name keys checked in execute.
                String serialBody = DWGsonProvider.getGson().toJson(parameter);
                stringEntity = new StringEntity(serialBody, StandardCharsets.UTF_8);
                break;
            case ftp:
                String ftpBody = DWGsonProvider.getGson().toJson(parameter);
                stringEntity = new StringEntity(ftpBody, StandardCharsets.UTF_8);
                break;
            default:
                break;
        }

        // The service product decides whether app auth headers are excluded; with no service the
        // product passed on is null.
        String prod = getDigiService() == null ? null : getDigiService().getProd();
        attachAppAuthInfo(prod, httpPost);

        httpPost.setEntity(stringEntity);

        return httpPost;
    }

    /**
     * Returns the fuse executor's JSONObject response converted into a map of plain Java values.
     */
    private Map<String, Object> executeHttpRequest(HttpPost httpPost) throws Exception {
        // [Fuse] prepare fuse parameters
        final OutboundConfig outboundConfig = getOutboundConfig();
        CollectorRegistry collectorRegistry = null;
        // A missing metrics registry is not fatal: any failure in the lookup is logged at debug
        // level with its stack trace, and the config then gets a null registry.
        try {
            final EaiSpringContextProvider springContextProvider = (EaiSpringContextProvider) SpringContextUtils.getBean(EaiSpringContextProvider.BEAN_NAME);
            ApplicationContext applicationContext = springContextProvider.getApplicatioSpringContext();
            collectorRegistry = applicationContext.getBean(CollectorRegistry.class);
        } catch (Exception e) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            String stackTrace = stringWriter.toString();
            log.debug("[DWEAI] collectorRegistry: " + e.getMessage());
            log.debug("[DWEAI] collectorRegistry: " + stackTrace);
        }

        outboundConfig.setCollectorRegistry(collectorRegistry);
        final DWEAIFuse eaiFuse = new DWEAIFuse();

        final DWFuseParameter fuseParameter = new DWFuseParameter();
        fuseParameter.set("httpPost", httpPost);

        // prepare the JSONObject for ensuring non-null response.
        DWFuseReturnResponse<JSONObject> response = new DWFuseReturnResponse(new JSONObject());

        // set to false as a default
        final DWFuseOption option = DWFuseOption.getDefaultOption();
        // Only this flag is changed; every other setting of the default option is kept.
        option.setAutoFuseHttpStatusCode(false);

        log.debug("[DWEAI] option: " + option);
        // invoke the fused eai request
        response = DWFuseExecutor.execute(eaiFuse, fuseParameter, outboundConfig, option);
        JSONObject responseJo = response.getResponse();
        return responseJo.toMap();
    }

    //-- set

    public void setDigiDatakey(String digiDatakey) {
        this.digiDatakey = digiDatakey;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    /**
     * Stores the caller's map itself, not a copy, so later changes to that map appear in the next
     * execute; it must not be null.
     */
    public void setCustomHeader(Map<String, String> customHeader) {
        this.customHeader = customHeader;
    }

    public void setCustomCallbackHeader(Map<String, String> customCallbackHeader) {
        this.customCallbackHeader = customCallbackHeader;
    }

    //-- get

    public DigiService getDigiService() {
        return digiService;
    }

    public DigiHost getDigiHost() {
        return digiHost;
    }

    public String getDigiDatakey() {
        return digiDatakey;
    }

    /**
     * Returns the live map, so changes made through it affect the next request.
     */
    public Map<String, String> getCustomHeader() {
        return customHeader;
    }

    public Map<String, String> getCustomCallbackHeader() {
        return customCallbackHeader;
    }

    public String getCustomServerUrl() {
        return customServerUrl;
    }

    public String getCallback() {
        return callback;
    }

    /**
     * <pre>
     * get the EAI configuration.
     * </pre>
     *
     * @return default EAI configuration.(resilience & http connection pool)
     */
    private OutboundConfig getOutboundConfig() {
        final String key = "eai";
        return OutboundConfig.create(key);
    }

    /**
     * 注入IAM API App Token, App Secret到http request header
     *
     * @param prod 服务产品
     * @param request http request
     */
    public static void attachAppAuthInfo(final String prod, HttpRequest request) {

        final EaiConfigProvider configProvider = (EaiConfigProvider) SpringContextUtils.getBean(EaiConfigProvider.BEAN_NAME);

        // A header already on the request is never overwritten, so callers can preset their own. A
        // null or empty configured value, or a product the config excludes, adds nothing.
        if (!request.containsHeader(HEADER_IAM_API_APP_TOKEN)) {
            String apToken = configProvider.getAppToken();
            if (apToken != null && !apToken.isEmpty() && !configProvider.isExclude(prod)) {
                request.addHeader(HEADER_IAM_API_APP_TOKEN, apToken);
            }
        }

        // Checked separately from the token, so the token and the secret can each be added or
        // skipped on their own.
        if (!request.containsHeader(HEADER_IAM_API_APP_SECRET)) {
            String apSecret = configProvider.getAppSecret();
            if (apSecret != null && !apSecret.isEmpty() && !configProvider.isExclude(prod)) {
                request.addHeader(HEADER_IAM_API_APP_SECRET, apSecret);
            }
        }
    }

    /**
     * 注入IAM API App Token, App Secret到callback http request header
     *
     * @param request callback http request
     */
    public static void attachCallbackAppAuthInfo(HttpRequest request) {
        // The configured callback id takes the place of a service product in the exclusion check.
        final EaiConfigProvider configProvider = (EaiConfigProvider) SpringContextUtils.getBean(EaiConfigProvider.BEAN_NAME);
        attachAppAuthInfo(configProvider.getCallbackId(), request);
    }

}
