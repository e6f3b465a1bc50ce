/*
 * Gates each incoming request behind a remote service-permission check before passing it down the
 * filter chain. doFilter reads attributes set earlier on the request (the anonymous flag and
 * targetAPI) and routes to either the subscription-API check or the user/tenant checks. Each
 * validator fills a parameter object from the thread's DWSecurityContext profile, the injected
 * config and request headers, then calls the authorization verifier at the configured RAM host
 * URL. Any exception from the verifier is treated as a denial: a 401 JSON body is written and the
 * validator returns true, so doFilter returns without calling the chain. DWSecurityContext is
 * shared state across checks; it carries the user-verified flag and the app token.
 */
package com.drarenor.gateway.service.permission;

import com.drarenor.app.container.DWTargetAPI;
import com.drarenor.app.resource.DWApplicationMessageResourceBundleUtils;
import com.drarenor.gateway.service.permission.config.DWServicePermissionConfig;
import com.drarenor.gateway.service.permission.util.DWAPIPermissionUtil;
import com.drarenor.gateway.service.permission.util.DWSecurityRequestUtil;
import com.drarenor.service.permission.auth.DWAuthorizationVerifier;
import com.drarenor.service.permission.auth.DWIAMAuthorizationVerifier;
import com.drarenor.service.permission.auth.param.SubscriptionApiPermissionParam;
import com.drarenor.service.permission.auth.param.TenantPermissionParam;
import com.drarenor.service.permission.auth.param.UserPermissionParam;
import com.drarenor.service.permission.util.EAIServiceInfoUtil;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class DWServicePermissionFilter implements Filter {

    private static final Log log = LogFactory.getLog(DWServicePermissionFilter.class);

    /**
     * Used both as the errorCode in the JSON body and as the message key for the localized error
     * text in all three failure paths.
     */
    final static String ERROR_CODE = "10905";

    /**
     * Both injected fields are dereferenced on every request that is not anonymous, so injection
     * must be complete before the first request arrives.
     */
    @Autowired
    @Qualifier("dw-service-permission-config")
    DWServicePermissionConfig servicePermissionConfig;

    @Autowired
    @Qualifier("dw-api-permission-util")
    DWAPIPermissionUtil dwapiPermissionUtil;

    /**
     * Built directly rather than injected, so one verifier instance serves every request this
     * filter handles.
     */
    DWAuthorizationVerifier authorizationVerifier = new DWIAMAuthorizationVerifier();

    /**
     * Nothing is set up or released here; all state comes from injection or per-request context.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void destroy() {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse resp = (HttpServletResponse) response;

        // A missing attribute leaves this false, so checks run by default; when present, the
        // attribute must be a Boolean or the cast throws.
        boolean allowAnonymous = false;
        Object isDWMethodAllowAnonymous = req.getAttribute("isDWMethodAllowAnonymous");
        if (Objects.nonNull(isDWMethodAllowAnonymous)) {
            allowAnonymous = (Boolean)isDWMethodAllowAnonymous;
        }

        // 如果註冊的API是允許匿名的，那麼就不需要進行任何服務權限驗證
        if (!allowAnonymous) {

            // targetAPI must be set on every request that is not anonymous, since its method is
            // read without a null check; shouldCheckPermission on that method picks the
            // subscription route.
            DWTargetAPI api = (DWTargetAPI) req.getAttribute("targetAPI");
            boolean needValidSubscription  = dwapiPermissionUtil.shouldCheckPermission(api.getMethod().getMethod());
            if (needValidSubscription) {
                // 1) 訂閱API才需要驗證訂閱API的服務權限
                boolean validFailed = validSubscriptionPermission(req, resp);
                // On failure the 401 body is already written, so returning here skips
                // chain.doFilter and ends the request.
                if (validFailed) return;
            } else {
                boolean needValidUser = servicePermissionConfig.isValidUserPermission();    // 是否需要驗證用戶服務權限
                boolean needValidTenant = servicePermissionConfig.isValidTenantPermission(); // 是否需要驗證租戶服務權限

                DWSecurityContext securityContext = DWSecurityContext.getSecurityContext();
                // The flag is set by validUserPermission after a successful user check and travels
                // with the context, so a later pass in the same call chain downgrades to a tenant
                // check.
                boolean userVerified = securityContext.isUserVerified(); // 用戶服務權限是否已驗證過
                log.debug(String.format("調用鏈路中是否驗證過用戶級服務權限：%s，要驗證用戶服務權限：%s，要驗證租戶服務權限：%s", userVerified, needValidUser, needValidTenant));

                // 2) 不是訂閱API才需要驗證用戶或租戶的服務權限
                boolean validFailed = false;
                // Decision table: user on and not yet verified → user check; user on and already
                // verified → tenant check; user off and tenant on → tenant check; both off → no
                // check, and the request continues with validFailed still false.
                if (needValidUser) {
                    if ( ! userVerified) {
                        validFailed = validUserPermission(req, resp);
                    } else {
                        // 如果用戶級服務權限已驗證過，那麼改為驗證租戶服務權限
                        validFailed = validTenantPermission(req, resp);
                    }
                } else if (needValidTenant) {
                    // 如果不是訂閱API，但不需要驗證用戶服務權限，那麼只驗證租戶服務權限
                    log.debug("驗證租戶級別的服務權限！！！");
                    validFailed = validTenantPermission(req, resp);
                }
                // Once checks pass or are skipped, the configured app token is stored in the
                // context before the chain continues.
                if (validFailed) return;
            }

        }

        // 保存AppToken
        DWSecurityContext.getSecurityContext().setAppToken(servicePermissionConfig.getAppToken());

        // 所有的服務權限驗證均通過，才允許鏈路繼續執行
        chain.doFilter(request, response);
    }

    /**
     * 返回值為true時代表驗證沒通過，為false時代表驗證通過
     */
    @SuppressWarnings("unchecked")
    private boolean validUserPermission(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        log.debug("*** 開始驗證用戶服務權限 ***");
        DWSecurityContext securityContext = DWSecurityContext.getSecurityContext();
        Map<String, Object> profile = securityContext.getProfile();

        String appId = servicePermissionConfig.getAppId();
        String path = this.getPath(req);

        String method = req.getMethod();

        // 優先從header取得AppToken，沒有則使用設定的AppToken
        String appToken = req.getHeader("digi-middleware-auth-app");
        // Header first, then config; the tenant check instead prefers the context token, and the
        // subscription check tries header then context.
        if (Objects.isNull(appToken))
            appToken = servicePermissionConfig.getAppToken();

        String tableName = null;
        // Only one table name is sent; when several are found, which one comes first follows the
        // returned set's iteration order.
        Set<String> tables = DWSecurityRequestUtil.getTableNames(req);
        if ( ! tables.isEmpty()) {
            tableName = tables.toArray(new String[0])[0];
        }

        // 產生驗證用戶服務權限的payload
        UserPermissionParam param = new UserPermissionParam();
        param.setAppId(appId);
        param.setPath(path);
        param.setMethod(method);
        param.setAppToken(appToken);
        param.setTableName(tableName);

        // A missing profile entry becomes the string "null", and for the sid fields Long.parseLong
        // then throws NumberFormatException outside the try, so it propagates out of doFilter
        // instead of producing the 401 body.
        param.setTenantId(Objects.toString(profile.get("tenantId")));
        param.setTenantSid(Long.parseLong(Objects.toString(profile.get("tenantSid"))));
        param.setUserId(Objects.toString(profile.get("userId")));
        param.setUserSid(Long.parseLong(Objects.toString(profile.get("userSid"))));

        try {
            log.debug(String.format("參數 => %s, 調用IAM進行用戶服務權限驗證。", param));
            // Success is signalled only by the absence of an exception; the returned map is just
            // logged.
            Map<String, Object> result = authorizationVerifier.verifyUserServicePermission(servicePermissionConfig.getRamHostUrl(), param);
            // 設置用戶服務權限已經驗證過
            securityContext.setUserVerified();
            // The updated context is stored back so later filters and calls in the chain see the
            // user-verified flag.
            DWSecurityContext.setSecurityContext(securityContext);
            log.debug(String.format("IAM進行用戶服務權限驗證結果 => %s", result));
        } catch (Exception e) {
            // The exception message is kept as the body to embed; generateErrorResponse tries to
            // parse it as JSON.
            String bodyString = e.getMessage();
            // The localized message is formatted with appId, path and method as arguments.
            String errorMessage = DWApplicationMessageResourceBundleUtils.getApplicationResourceBundle(
                    ERROR_CODE, ERROR_CODE, new Object[]{ appId, path, method });
            generateErrorResponse(resp, bodyString, errorMessage);
            return true;
        }
        return false;
    }

    /**
     * 返回值為true時代表驗證沒通過，為false時代表驗證通過
     */
    @SuppressWarnings("unchecked")
    private boolean validTenantPermission(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        log.debug("*** 開始驗證租戶服務權限 ***");
        DWSecurityContext securityContext = DWSecurityContext.getSecurityContext();
        Map<String, Object> profile = securityContext.getProfile();

        String appId = servicePermissionConfig.getAppId();
        String path = this.getPath(req);
        String method = req.getMethod();

        // 優先從securityContext取得AppToken，沒有則從header取得
        String appToken = securityContext.getAppToken();
        if (Objects.isNull(appToken))
            appToken = req.getHeader("digi-middleware-auth-app");

        // 產生驗證租戶服務權限的payload
        TenantPermissionParam param = new TenantPermissionParam();
        param.setAppId(appId);
        param.setPath(path);
        param.setMethod(method);
        param.setAppToken(appToken);

        // Only tenant fields are filled; user id and sid are not needed for the tenant check.
        param.setTenantId(Objects.toString(profile.get("tenantId")));
        param.setTenantSid(Long.parseLong(Objects.toString(profile.get("tenantSid"))));

        try {
            log.debug(String.format("參數 => %s, 調用IAM進行租戶級別服務權限驗證。", param));
            Map<String, Object> result = authorizationVerifier.verifyTenantServicePermission(servicePermissionConfig.getRamHostUrl(), param);
            log.debug(String.format("IAM進行租戶級別服務權限驗證結果 => %s", result));
        } catch (Exception e) {
            String bodyString = e.getMessage();
            String errorMessage = DWApplicationMessageResourceBundleUtils.getApplicationResourceBundle(
                    ERROR_CODE, ERROR_CODE, new Object[]{ appId, path, method });
            generateErrorResponse(resp, bodyString, errorMessage);
            return true;
        }
        return false;
    }

    /**
     * 返回值為true時代表驗證沒通過，為false時代表驗證通過
     */
    private boolean validSubscriptionPermission(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        log.debug("*** 開始訂閱API服務權限检查 ***");
        DWSecurityContext securityContext = DWSecurityContext.getSecurityContext();
        Map<String, Object> profile = securityContext.getProfile();

        String appId = servicePermissionConfig.getAppId();
        String path = this.getPath(req);

        String method = req.getMethod();

        /* AppToken */
        String appToken = req.getHeader("digi-middleware-auth-app");
        if (Objects.isNull(appToken)) {
            // header中沒有則從securityContext取得
            appToken = securityContext.getAppToken();
        }

        if (Objects.isNull(appToken)) {
            log.warn("request header 和 securityContext 中都沒有拿到請求方的appToken!!!");
        }

        /* UserToken */
        String userToken = req.getHeader("token"); // 先從token header取得UserToken
        // The token header wins over digi-middleware-auth-user when both are present.
        if (Objects.isNull(userToken))
            userToken = req.getHeader("digi-middleware-auth-user"); // 沒有則從digi-middleware-auth-user取得

        if (Objects.isNull(userToken)) {
            log.warn("request header都沒有拿到請求方的userToken!!!");
        }

        // 驗證請求所需的ISV相關header
        Map<String, String> requestHeaders = new HashMap<>();
        // Absent headers are stored as null values, so the map always holds these three keys.
        requestHeaders.put("digi-middleware-auth-isv-id", req.getHeader("digi-middleware-auth-isv-id"));
        requestHeaders.put("digi-middleware-auth-isv-sign-arg", req.getHeader("digi-middleware-auth-isv-sign-arg"));
        requestHeaders.put("digi-middleware-auth-secret-key", req.getHeader("digi-middleware-auth-secret-key"));

        // 產生驗證訂閱API服務權限的payload
        SubscriptionApiPermissionParam param = new SubscriptionApiPermissionParam();
        param.setAppId(appId);
        param.setPath(path);
        param.setMethod(method);
        param.setAppToken(appToken);

        param.setTenantId(Objects.toString(profile.get("tenantId")));
        param.setTenantSid(Long.parseLong(Objects.toString(profile.get("tenantSid"))));
        param.setUserId(Objects.toString(profile.get("userId")));
        param.setUserSid(Long.parseLong(Objects.toString(profile.get("userSid"))));

        param.setUserToken(userToken);
        // The authorization mode comes from config rather than from the request.
        param.setAuthMode(servicePermissionConfig.getAuthorizationMode());

        try {
            // Only the header names are logged, not their values.
            log.info("### 調用RAM進行訂閱API服務權限驗證 header => " + requestHeaders.keySet() + ", 參數 => " + param + "。");
            Map<String, Object> result = authorizationVerifier.verifySubscriptionApiPermission(servicePermissionConfig.getRamHostUrl(), requestHeaders, param);
            log.info("### RAM進行訂閱API服務權限驗證結果 => " + result);
        } catch (Exception e) {
            String bodyString = e.getMessage();
            // Unlike the user and tenant paths, this uses getString for the message and also logs
            // the stack trace at error level.
            String errorMessage = DWApplicationMessageResourceBundleUtils.getString(ERROR_CODE, new Object[]{ appId, path, method });
            log.error("### RAM進行訂閱API服務權限驗證失敗!", e);
            generateErrorResponse(resp, bodyString, errorMessage);
            return true;
        }
        return false;
    }

    /**
     * Precedence: origin-url attribute over the current request URI, then the EAI service name
     * over a path ending in "/eai"; with no request attributes and no origin-url the result is "".
     * Example: URI "/api/eai" with a digi-service header yields the service name.
     */
    private String getPath(HttpServletRequest req) {
        // 取得targetAPI的url
        String path = "";

        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        if (Objects.nonNull(requestAttributes)) {
            // The cast assumes the bound request attributes are servlet-based.
            HttpServletRequest request = ((ServletRequestAttributes) requestAttributes).getRequest();
            path = request.getRequestURI();
        }

        Object originUrl = req.getAttribute("origin-url");
        if (Objects.nonNull(originUrl)) {
            path = originUrl.toString();
        }

        // 透過EAI發送的服務
        String eaiServiceName = getEaiServiceName(req);
        // The suffix test runs after the origin-url override, so it applies to whichever path won.
        if (Objects.nonNull(eaiServiceName) && path.endsWith("/eai")) {
            path = eaiServiceName;
        }
        return path;
    }

    private String getEaiServiceName(HttpServletRequest req) {
        // Without the digi-service header this returns null and getPath keeps its path.
        String serviceInfo = req.getHeader("digi-service");
        if (Objects.isNull(serviceInfo)) {
            return null;
        }
        return EAIServiceInfoUtil.getServiceName(serviceInfo);
    }

    private void generateErrorResponse(HttpServletResponse response, String bodyString, String errorMessage) throws IOException {
        // Content-Type => application/json
        // addHeader叠加追加；setHeader如果有重复则覆盖。
        Gson gson = new Gson();
        // Body shape: sourceId, errorType, errorCode, errorMessage, plus
        // errorInstructors.sourceAPI holding the verifier's response.
        Map<String, Object> error = new HashMap<>();
        error.put("sourceId", "DAP");
        error.put("errorType", "Business");
        error.put("errorCode", ERROR_CODE);
        error.put("errorMessage", errorMessage);

        Object iamResp;
        try {
            // If the exception message is JSON it is nested as an object; otherwise the raw string
            // is embedded.
            iamResp = gson.fromJson(bodyString, Map.class);
        } catch (JsonParseException ex) {
            iamResp = bodyString;
        }
        Map<String, Object> errorInstructors = new HashMap<>();
        errorInstructors.put("sourceAPI", iamResp);
        error.put("errorInstructors", errorInstructors);
        String jsonFromMap = gson.toJson(error);

        // 客製訊息
        response.setHeader("Content-Type", "application/json");
        // Every denial from all three checks uses 401, whatever the verifier's own status was.
        response.setStatus(HttpStatus.UNAUTHORIZED.value());
        response.getOutputStream().write(jsonFromMap.getBytes());
    }
}
