/*
 * Decides per request whether the caller may use the target service, asking a remote authorization
 * verifier before the chain runs. A request marked as allowing anonymous access skips every check.
 * Otherwise the handler Method chooses between the subscription-API check and a user or tenant
 * check driven by configuration. Each check builds a parameter object from the configuration, the
 * request headers and the profile in the current security context, then calls the verifier. Any
 * exception from the verifier becomes a 401 JSON response, and the check returns true so that
 * doFilter stops without calling the chain. On success the configured app token is set on the
 * context and the chain continues.
 */
package com.drarenor.gateway.service.permission;

import com.obnenia.component.service.permission.api.ServicePermissionRequestContextProvider;
import com.obnenia.component.service.permission.api.ServicePermissionResourceBundleProvider;
import com.drarenor.app.module.spring.SpringContextUtils;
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

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
     * Sent as errorCode in the JSON body and also used as the resource-bundle key for the
     * localized message.
     */
    static final String ERROR_CODE = "10905";

    /**
     * Supplies the app id, the app token, the verifier host URL, the authorization mode and the
     * user and tenant check flags.
     */
    @Autowired
    @Qualifier("dw-service-permission-config")
    DWServicePermissionConfig servicePermissionConfig;

    /**
     * Its shouldCheckPermission result for the handler Method selects the subscription path.
     */
    @Autowired
    @Qualifier("dw-api-permission-util")
    DWAPIPermissionUtil dwapiPermissionUtil;

    /**
     * Created directly rather than injected, and this one instance serves every request through
     * this filter.
     */
    DWAuthorizationVerifier authorizationVerifier = new DWIAMAuthorizationVerifier();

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

        boolean allowAnonymous = false;
        // An absent attribute leaves allowAnonymous false, so checks run. A present value is cast
        // to Boolean, and a value of another type throws ClassCastException.
        Object isDWMethodAllowAnonymous = req.getAttribute("isDWMethodAllowAnonymous");
        if (null != isDWMethodAllowAnonymous) {
            allowAnonymous = (Boolean) isDWMethodAllowAnonymous;
        }
        //若是允許匿名使用，則略過
        if(!allowAnonymous){
            // Looked up by bean name on every request instead of being injected.
            ServicePermissionRequestContextProvider requestContextProvider =
                    (ServicePermissionRequestContextProvider) SpringContextUtils.getBean(ServicePermissionRequestContextProvider.BEAN_NAME);
            Method method = requestContextProvider.getRequestMethod(req);
            boolean needValidSubscription = dwapiPermissionUtil.shouldCheckPermission(method);
            boolean validFailed;
            if (needValidSubscription) {
                //走訂閱驗證的流程
                validFailed = validSubscriptionPermission(req, resp);
                // True means the 401 body has already been written, so returning here ends the
                // request without the chain.
                if (validFailed) return;
            }else {
                //一般API的驗證流程
                //從設定中取得是否需要驗證使用者或租戶權限
                boolean needValidUser = servicePermissionConfig.isValidUserPermission();
                boolean needValidTenant = servicePermissionConfig.isValidTenantPermission();
                DWSecurityContext securityContext = DWSecurityContext.getSecurityContext();
                boolean userVerified = securityContext.isUserVerified();
                log.debug(String.format("調用鏈路中是否驗證過用戶級服務權限：%s，要驗證用戶服務權限：%s，要驗證租戶服務權限：%s",
                        userVerified, needValidUser, needValidTenant));
                validFailed = false;
                //是否需要驗證用戶權限，以及使用者是否已經驗證過用戶權限
                if (needValidUser) {
                    // If the user was already verified earlier in the call chain, only the tenant
                    // check runs. For example, needValidUser=true and userVerified=true gives a
                    // tenant check. needValidUser=false and needValidTenant=true also gives a
                    // tenant check. Both flags false gives no check and validFailed stays false.
                    if (!userVerified) {
                        validFailed = validUserPermission(req, resp);
                    } else {
                        validFailed = validTenantPermission(req, resp);
                    }
                } else if (needValidTenant) {
                    log.debug("驗證租戶級別的服務權限！！！");
                    validFailed = validTenantPermission(req, resp);
                }
                if (validFailed) return;
            }
        }

        //設置appToken
        DWSecurityContext.getSecurityContext().setAppToken(servicePermissionConfig.getAppToken());

        chain.doFilter(request, response);
    }

    /**
     * 驗證用戶級別的服務功能權限
     *
     */
    private boolean validUserPermission(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        log.debug("*** 開始驗證用戶服務權限 ***");

        //從安全上下文中取出用戶屬性
        DWSecurityContext securityContext = DWSecurityContext.getSecurityContext();
        Map<String, Object> profile = securityContext.getProfile();
        String appId = servicePermissionConfig.getAppId();
        String path = getPath(req);
        String method = req.getMethod();
        String appToken = req.getHeader("digi-middleware-auth-app");
        // For the user check, the app token comes from the header first and falls back to the
        // configuration.
        if (Objects.isNull(appToken)) {
            appToken = servicePermissionConfig.getAppToken();
        }
        String tableName = null;
        Set<String> tables = DWSecurityRequestUtil.getTableNames(req);
        if (!tables.isEmpty()) {
            // Only one table name is sent: the first in the set's iteration order, or null when
            // the set is empty.
            tableName = tables.toArray(new String[0])[0];
        }
        UserPermissionParam param = new UserPermissionParam();
        param.setAppId(appId);
        param.setPath(path);
        param.setMethod(method);
        param.setAppToken(appToken);
        param.setTableName(tableName);
        // A missing profile key becomes the string "null". For the two Sid fields, Long.parseLong
        // then throws NumberFormatException before the try block, so the exception leaves doFilter
        // and no 401 body is written.
        param.setTenantId(Objects.toString(profile.get("tenantId")));
        param.setTenantSid(Long.parseLong(Objects.toString(profile.get("tenantSid"))));
        param.setUserId(Objects.toString(profile.get("userId")));
        param.setUserSid(Long.parseLong(Objects.toString(profile.get("userSid"))));
        try {
            log.debug(String.format("參數 => %s, 調用IAM進行用戶服務權限驗證。", param));
            Map<String, Object> result = authorizationVerifier.verifyUserServicePermission(servicePermissionConfig.getRamHostUrl(), param);
            //回寫驗證結果
            securityContext.setUserVerified();
            DWSecurityContext.setSecurityContext(securityContext);
            log.debug(String.format("IAM進行用戶服務權限驗證結果 => %s", result));
        } catch (Exception e) {
            // The verifier's exception message is passed on, and generateErrorResponse tries to
            // parse it as JSON.
            String bodyString = e.getMessage();
            ServicePermissionResourceBundleProvider resourceBundleProvider =
                (ServicePermissionResourceBundleProvider) SpringContextUtils.getBean(
                    "servicePermissionResourceBundleProvider");
            // The error code is passed both as the key and as the default, with appId, path and
            // method as message arguments.
            String errorMessage = resourceBundleProvider.getApplicationLayerValue(
                ERROR_CODE, ERROR_CODE, appId, path, method);
            generateErrorResponse(resp, bodyString, errorMessage);
            return true;
        }
        return false;
    }

    /**
     * 驗證租戶級別的服務功能權限
     */
    private boolean validTenantPermission(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        log.debug("*** 開始驗證租戶服務權限 ***");

        //從安全上下文中取出用戶屬性
        DWSecurityContext securityContext = DWSecurityContext.getSecurityContext();
        Map<String, Object> profile = securityContext.getProfile();

        String appId = servicePermissionConfig.getAppId();
        String path = getPath(req);
        String method = req.getMethod();
        // The tenant check reverses the order: the context's app token comes first, then the
        // header, with no fallback to the configuration.
        String appToken = securityContext.getAppToken();
        if (Objects.isNull(appToken)) {
            appToken = req.getHeader("digi-middleware-auth-app");
        }
        TenantPermissionParam param = new TenantPermissionParam();
        param.setAppId(appId);
        param.setPath(path);
        param.setMethod(method);
        param.setAppToken(appToken);
        param.setTenantId(Objects.toString(profile.get("tenantId")));
        // Same precondition: tenantSid must be a numeric string, or NumberFormatException escapes
        // before the try block.
        param.setTenantSid(Long.parseLong(Objects.toString(profile.get("tenantSid"))));

        try {
            log.debug(String.format("參數 => %s, 調用IAM進行租戶級別服務權限驗證。", param));
            Map<String, Object> result = authorizationVerifier.verifyTenantServicePermission(servicePermissionConfig.getRamHostUrl(), param);
            log.debug(String.format("IAM進行租戶級別服務權限驗證結果 => %s", result));
        } catch (Exception e) {
            String bodyString = e.getMessage();
            ServicePermissionResourceBundleProvider resourceBundleProvider = (ServicePermissionResourceBundleProvider) SpringContextUtils.getBean("servicePermissionResourceBundleProvider");
            String errorMessage = resourceBundleProvider.getApplicationLayerValue(ERROR_CODE,ERROR_CODE,appId, path, method);
            generateErrorResponse(resp, bodyString, errorMessage);
            return true;
        }
        return false;
    }

    /**
     * 驗證訂閱API的服務權限
     */
    private boolean validSubscriptionPermission(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        log.debug("*** 開始訂閱API服務權限检查 ***");
        //從安全上下文中取出用戶屬性
        DWSecurityContext securityContext = DWSecurityContext.getSecurityContext();
        Map<String, Object> profile = securityContext.getProfile();
        String appId = servicePermissionConfig.getAppId();
        String path = getPath(req);
        String method = req.getMethod();
        // The header comes first, then the security context, and a missing token is only logged
        // before the call is made with null.
        String appToken = req.getHeader("digi-middleware-auth-app");
        if (Objects.isNull(appToken)) {
            appToken = securityContext.getAppToken();
        }
        if(Objects.isNull(appToken)){
            log.warn("request header 和 securityContext 中都沒有拿到請求方的appToken!!!");
        }
        // The token header takes precedence over the middleware user header, and if both are
        // absent userToken stays null.
        String userToken = req.getHeader("token");
        if (Objects.isNull(userToken)) {
            userToken = req.getHeader("digi-middleware-auth-user");
        }
        if(Objects.isNull(userToken)){
            log.warn("request header都沒有拿到請求方的userToken!!!");
        }
        //目前只有digi-middleware验证
        Map<String, String> requestHeaders = new HashMap<>();
        // Absent headers are stored as null values, which HashMap accepts.
        requestHeaders.put("digi-middleware-auth-isv-id", req.getHeader("digi-middleware-auth-isv-id"));
        requestHeaders.put("digi-middleware-auth-isv-sign-arg", req.getHeader("digi-middleware-auth-isv-sign-arg"));
        requestHeaders.put("digi-middleware-auth-secret-key", req.getHeader("digi-middleware-auth-secret-key"));
        SubscriptionApiPermissionParam param = new SubscriptionApiPermissionParam();
        param.setAppId(appId);
        param.setPath(path);
        param.setMethod(method);
        param.setAppToken(appToken);
        param.setTenantId(Objects.toString(profile.get("tenantId")));
        param.setTenantSid(Long.parseLong(Objects.toString(profile.get("tenantSid"))));
        param.setUserId(Objects.toString(profile.get("userId")));
        // Both tenantSid and userSid must parse as longs, as in the user check.
        param.setUserSid(Long.parseLong(Objects.toString(profile.get("userSid"))));
        param.setUserToken(userToken);
        param.setAuthMode(servicePermissionConfig.getAuthorizationMode());
        try {
            // header值含密鑰，只記錄header名稱
            log.info("### 調用RAM進行訂閱API服務權限驗證 header => " + requestHeaders.keySet() + ", 參數 => " + param + "。");
            Map<String, Object> result = authorizationVerifier.verifySubscriptionApiPermission(servicePermissionConfig.getRamHostUrl(), requestHeaders, param);
            log.info("### RAM進行訂閱API服務權限驗證結果 => " + result);
        } catch (Exception e) {
            String bodyString = e.getMessage();
            ServicePermissionResourceBundleProvider resourceBundleProvider =
                    (ServicePermissionResourceBundleProvider) SpringContextUtils.getBean("servicePermissionResourceBundleProvider");
            // Unlike the other two checks, this one uses getApplicationLayerMessage and logs the
            // failure at error level.
            String errorMessage = resourceBundleProvider.getApplicationLayerMessage(ERROR_CODE, appId, path, method);
            log.error("### RAM進行訂閱API服務權限驗證失敗!", e);
            generateErrorResponse(resp, bodyString, errorMessage);
            return true;
        }
        return false;
    }

    private String getPath(HttpServletRequest req){
        //先從RequestContextHolder取得請求路徑
        String path = "";
        // The path starts empty and takes the URI of the request bound to the current thread, if
        // any.
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        if(Objects.nonNull(requestAttributes)){
            HttpServletRequest request = ((ServletRequestAttributes) requestAttributes).getRequest();
            path = request.getRequestURI();
        }
        //若有origin-url屬性，則以其為路徑
        Object originUrl = req.getAttribute("origin-url");
        // An origin-url request attribute overrides that URI.
        if(Objects.nonNull(originUrl)){
            path = originUrl.toString();
        }
        //由於eai呼叫的request請求Url為一致的，需要取header中的servicename
        String eaiServiceName = getEaiServiceName(req);
        // EAI calls share one URL, so a path ending in /eai with a service header is replaced by
        // the service name the header yields. For example, a path of /api/eai with that header
        // becomes that name.
        if(Objects.nonNull(eaiServiceName) && path.endsWith("/eai")){
            path = eaiServiceName;
        }

        return path;
    }

    private String getEaiServiceName(HttpServletRequest req){
        String serviceInfo = req.getHeader("digi-service");
        // Without the service header, null is returned and the path is left unchanged.
        if(Objects.isNull(serviceInfo)) return null;
        return EAIServiceInfoUtil.getServiceName(serviceInfo);
    }

    /**
     * Builds the 401 JSON body with fixed sourceId, errorType and errorCode, the localized
     * message, and the verifier's response nested under errorInstructors.sourceAPI.
     */
    private void generateErrorResponse(HttpServletResponse response, String bodyString, String errorMessage) throws IOException {
        Gson gson = new Gson();
        Map<String, Object> error = new HashMap<>();
        error.put("sourceId", "DAP");
        error.put("errorType", "Business");
        error.put("errorCode", ERROR_CODE);
        error.put("errorMessage", errorMessage);
        // The exception message is parsed as JSON. A message that is not JSON is kept as plain
        // text, and a null message gives a null sourceAPI entry.
        Object iamResp;
        try {
            iamResp = gson.fromJson(bodyString, Map.class);
        } catch (JsonParseException e) {
            iamResp = bodyString;
        }
        Map<String, Object> errorInstructors = new HashMap<>();
        errorInstructors.put("sourceAPI", iamResp);
        error.put("errorInstructors", errorInstructors);
        String jsonFromMap = gson.toJson(error);
        response.setHeader("Content-Type", "application/json");
        response.setStatus(HttpStatus.UNAUTHORIZED.value());
        // The status and headers are set before the body is written, and no further output follows
        // because the caller returns.
        response.getOutputStream().write(jsonFromMap.getBytes());
    }
}
