// Stand-in for the maker's service-permission client library (com.drarenor.service.permission), a sign-in service client: POSTs each check as JSON to the
// permission host and passes on its answer: 2xx allows, anything else (or no answer) refuses.
package com.drarenor.service.permission.auth;

import com.drarenor.service.permission.auth.param.DeductAuthorizationCountParam;
import com.drarenor.service.permission.auth.param.SubscriptionApiPermissionParam;
import com.drarenor.service.permission.auth.param.TenantPermissionParam;
import com.drarenor.service.permission.auth.param.UserPermissionParam;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class DWIAMAuthorizationVerifier implements DWAuthorizationVerifier {

    public static final String PATH_USER = "/api/iam/v2/permission/user/service/verify";
    public static final String PATH_TENANT = "/api/iam/v2/permission/tenant/service/verify";
    public static final String PATH_SUBSCRIPTION = "/api/ram/v1/permission/subscription/api/verify";
    public static final String PATH_DEDUCT = "/api/cac/v4/authorizations/count/deduct";

    private static final CloseableHttpClient HTTP_CLIENT = HttpClients.createSystem();

    private final Gson gson = new Gson();

    @Override
    public Map<String, Object> verifyUserServicePermission(String hostUrl, UserPermissionParam param) throws Exception {
        return post(hostUrl + PATH_USER, appTokenHeader(param.getAppToken()), param);
    }

    @Override
    public Map<String, Object> verifyTenantServicePermission(String hostUrl, TenantPermissionParam param) throws Exception {
        return post(hostUrl + PATH_TENANT, appTokenHeader(param.getAppToken()), param);
    }

    @Override
    public Map<String, Object> verifySubscriptionApiPermission(String hostUrl, Map<String, String> headers,
                                                               SubscriptionApiPermissionParam param) throws Exception {
        Map<String, String> allHeaders = new HashMap<>(appTokenHeader(param.getAppToken()));
        allHeaders.putAll(headers);
        if (param.getUserToken() != null) {
            allHeaders.put("digi-middleware-auth-user", param.getUserToken());
        }
        return post(hostUrl + PATH_SUBSCRIPTION, allHeaders, param);
    }

    @Override
    public Object deductAuthorizationCount(String hostUrl, String appToken, DeductAuthorizationCountParam param) throws Exception {
        Map<String, String> headers = new HashMap<>(appTokenHeader(appToken));
        if (param.getAuthSecretKey() != null) {
            headers.put("digi-middleware-auth-secret-key", param.getAuthSecretKey());
        }
        return post(hostUrl + PATH_DEDUCT, headers, param);
    }

    private static Map<String, String> appTokenHeader(String appToken) {
        return appToken == null ? Collections.emptyMap() : Collections.singletonMap("digi-middleware-auth-app", appToken);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> post(String url, Map<String, String> headers, Object param) throws IOException {
        HttpPost post = new HttpPost(url);
        headers.forEach((name, value) -> {
            if (value != null) {
                post.setHeader(name, value);
            }
        });
        post.setEntity(new StringEntity(gson.toJson(param), ContentType.APPLICATION_JSON));
        try (CloseableHttpResponse response = HTTP_CLIENT.execute(post)) {
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            int status = response.getStatusLine().getStatusCode();
            if (status < 200 || status >= 300) {
                throw new IOException(body);
            }
            Map<String, Object> result = body.isEmpty() ? null : gson.fromJson(body, Map.class);
            return result == null ? new HashMap<>() : result;
        }
    }
}
