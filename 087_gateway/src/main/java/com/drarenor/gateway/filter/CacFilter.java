/*
 * A servlet filter that gates requests not marked as allowing anonymous access. It asks a remote
 * authorization service whether the current tenant and user may use the running app. The tenant
 * and user come from the service context profile, and the app name comes from the appName system
 * property. The request continues down the chain only when the service answers 200 with a JSON
 * object whose isSuccess is true. Every other answer ends the request with a 401 JSON error built
 * by generateErroResponse, whose code tells the cases apart: 10801 is a non-JSON 200 body, 10802
 * is a denial, 10803 is a non-JSON error body and 10804 is a JSON error body.
 */
package com.drarenor.gateway.filter;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.container.exceptions.DWException;
import com.drarenor.app.resource.DWApplicationMessageResourceBundleUtils;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.gateway.output.StandardExceptionOutput;
import com.drarenor.iam.HttpConnectionManager;
import com.drarenor.iam.IAMHttpRequester;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;

public class CacFilter implements Filter {
    /**
     * doFilter fills the placeholders and then prefixes the cacUrl property; for example, tenant
     * t1, user u1 and app demo give /api/cac/v4/authorizations/tenants/t1/users/u1/goods/demo.
     */
    private static final String ORIGINAL_CAC_AUTHORIZATION_PATH = "/api/cac/v4/authorizations/tenants/{tenantId}/users/{userId}/goods/{goodsCode}";
    private static final String UNAUTHORIZED_MESSAGE = "CAC Unauthorized";
    private static final String UNEXPECTED_MESSAGE = "unexpected response";
    private static final String NO_CONTENT_MESSAGE = "no content";
    /**
     * Suffix appended to every error message, for example "(tenantId: t1, userId: u1, appName:
     * demo) - CAC Status: 403".
     */
    private static final String BASE_MESSAGE = "(tenantId: %s, userId: %s, appName: %s) - CAC Status: %s";

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        // The flag is read from a request attribute set earlier in the request; when it is true,
        // the whole authorization call is skipped.
        boolean isDWMethodAllowAnonymous = (boolean) httpRequest.getAttribute("isDWMethodAllowAnonymous");
        if (!isDWMethodAllowAnonymous) {
            // 初始化
            CloseableHttpClient httpClient = HttpConnectionManager.getHttpClient(IAMHttpRequester.getHttpRequestModel());
            // 取可能為空字串
            Map<String, Object> profile = DWServiceContext.getContext().getProfile();
            // Missing profile keys become empty strings, so the path then carries empty segments.
            String tenantId = (String) profile.getOrDefault("tenantId", "");
            String userId = (String) profile.getOrDefault("userId", "");
            String appName = System.getProperty("appName");
            String path = ORIGINAL_CAC_AUTHORIZATION_PATH;
            path = path.replace("{tenantId}", tenantId);
            path = path.replace("{userId}", userId);
            path = path.replace("{goodsCode}", appName);
            // With no cacUrl property configured, the URL is just the path.
            String url = DWApplicationConfigUtils.getProperty("cacUrl", "")+path;

            // 進行呼叫
            HttpGet get = new HttpGet(url);

            // Try-with-resources closes the authorization response on every branch, including the
            // early returns after an error is written.
            try (CloseableHttpResponse cacResponse = httpClient.execute(get)) {
                int statusCode = cacResponse.getStatusLine().getStatusCode();
                // The body is read before the status check because both branches inspect it; if
                // reading fails, it holds the fallback message text, which is not JSON, so it is
                // treated as a malformed reply.
                String body = getResponseBody(cacResponse);
                // 判斷是否200
                if (statusCode == 200) {
                    // body驗證是否為json格式
                    if (isJSONObjectValid(body)) { // 回傳格式正確
                        // 判斷 isSuccess 是否為true
                        JSONObject jo = new JSONObject(body);
                        // A body without isSuccess counts as a denial rather than a success.
                        Boolean isSuccess = jo.optBoolean("isSuccess", false);
                        if (!isSuccess) { // 授權驗證失敗
                            String unauthorizedMessage = DWApplicationMessageResourceBundleUtils.getApplicationResourceBundle("cac.unauthorizedMessage", UNAUTHORIZED_MESSAGE);
                            generateErroResponse(httpResponse, "10802", unauthorizedMessage, statusCode);
                            // Returning here without calling the chain stops the request at this
                            // filter.
                            return;
                        }
                    } else { // 回傳格式不正確
                        String unexpectedMessage = DWApplicationMessageResourceBundleUtils.getApplicationResourceBundle("cac.unexpectedMessage", UNEXPECTED_MESSAGE);
                        generateErroResponse(httpResponse, "10801", unexpectedMessage, statusCode);
                        return;
                    }
                } else { // 非200狀態碼
                    String unexpectedMessage = DWApplicationMessageResourceBundleUtils.getApplicationResourceBundle("cac.unexpectedMessage", UNEXPECTED_MESSAGE);
                    //進行body驗證
                    if (isJSONObjectValid(body)) { // 回傳格式正確
                        JSONObject jo = new JSONObject(body);
                        // The service's own message is used when present; otherwise the localized
                        // unexpected message is used.
                        String message = jo.optString("message", unexpectedMessage);
                        generateErroResponse(httpResponse, "10804", message, statusCode);
                        return;
                    } else { // 回傳格式不正確
                        generateErroResponse(httpResponse, "10803", unexpectedMessage, statusCode);
                        return;
                    }
                }
            }
        }
        // Reached only for anonymous methods or for a 200 JSON reply whose isSuccess is true.
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {

    }

    /**
     * The HTTP status is always 401; cacStatus only appears inside the message text.
     */
    private void generateErroResponse(HttpServletResponse response, String errorCode, String message, int cacStatus) throws IOException {
        // 進行標準異常錯誤的回覆
        Map<String, Object> profile = DWServiceContext.getContext().getProfile();
        String tenantId = (String) profile.getOrDefault("tenantId", "");
        String userId = (String) profile.getOrDefault("userId", "");
        String appName = System.getProperty("appName");
        String baseMessage = String.format(BASE_MESSAGE, tenantId, userId, appName, String.valueOf(cacStatus));
        // The suffix is joined with no separator, for example "CAC Unauthorized(tenantId: t1,
        // userId: u1, appName: demo) - CAC Status: 200".
        message += baseMessage;
        HttpStatus httpStatus = HttpStatus.UNAUTHORIZED;
        DWException e = new DWException(errorCode, message);
        // The exception is only a carrier for the code and message that the standard error output
        // turns into a map, which Gson then serializes.
        Map<String, Object> standardErrorResult = StandardExceptionOutput.getStandardErrorResult(httpStatus, e);
        String jsonFromMap = new Gson().toJson(standardErrorResult);
        response.setHeader("Content-Type", "application/json");
        response.setStatus(httpStatus.value());
        response.getOutputStream().write(jsonFromMap.getBytes());
    }

    /**
     * Never throws: a null stream yields the no-content message, and any exception yields the
     * unexpected message, so callers always get a string.
     */
    private String getResponseBody(CloseableHttpResponse cacResponse) {
        try (InputStream content = cacResponse.getEntity().getContent()) {
            if (content == null) {
                String noContentMessage = DWApplicationMessageResourceBundleUtils.getApplicationResourceBundle("cac.noContentMessage", NO_CONTENT_MESSAGE);
                return noContentMessage;
            } else {
                try (
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(content, StandardCharsets.UTF_8))
                ) {
                    StringBuffer stringBuffer = new StringBuffer("");
                    String line = "";

                    // Lines are concatenated without line breaks, which still leaves a multi-line
                    // JSON object parseable.
                    while ((line = bufferedReader.readLine()) != null)
                        stringBuffer.append(line);
                    return stringBuffer.toString();
                }
            }
        } catch (Exception ex) {
            String unexpectedMessage = DWApplicationMessageResourceBundleUtils.getApplicationResourceBundle("cac.unexpectedMessage", UNEXPECTED_MESSAGE);
            return unexpectedMessage;
        }
    }

    /**
     * Only text that parses as a JSON object passes; a JSON array, plain text or the fallback
     * messages fail.
     */
    private boolean isJSONObjectValid(String body) {
        try {
            new JSONObject(body);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
