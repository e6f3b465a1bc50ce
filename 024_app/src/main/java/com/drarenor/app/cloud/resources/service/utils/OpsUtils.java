/*
 * Requests a token from the ops service. The base URL and appId come from the Spring Environment,
 * and the JSON body holds the current profile's user and tenant fields, the email, and the
 * caller's user token under "salt". The body is POSTed to the auth token path, parsed into
 * OpsResponse<OpsTokenDTO>, and the nested token is returned. A null at any level of that chain,
 * or an exception inside the try, gives null. Both fields are filled by @Autowired, so an instance
 * made with new has null collaborators.
 */
package com.drarenor.app.cloud.resources.service.utils;

import com.drarenor.http.client.DWHttpClient;
import com.drarenor.http.client.entity.DWJsonEntity;
import com.drarenor.http.client.methods.DWHttpPost;
import com.drarenor.http.client.utils.DWURIBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

/**
 * ops工具类
 */
public class OpsUtils {

    private static final Logger log = LoggerFactory.getLogger(OpsUtils.class);

    @Autowired
    private Environment environment;
    @Autowired
    private DWHttpClient httpClient;

    /**
     * 获取ops token
     */
    public String getOpsToken(String userToken, String userEmail) {

        // 读取ops url
        String opsUrl = this.environment.getProperty(OpsConstants.OPS_URL_CONFIG_KEY);
        String requestPath = OpsConstants.AUTH_TOKEN_PATH;
        String appId = this.environment.getProperty("appId");

        // The profile is read before the try block, so a failure while building the body here
        // reaches the caller instead of turning into null.
        DWProfileDTO profile = DWProfileUtils.getProfile();

        // 生成请求值
        Map<String, Object> requestEntity = new HashMap<>();
        requestEntity.put("userId", profile.getUserId());
        requestEntity.put("username", profile.getUserName());
        requestEntity.put("userEmail", userEmail);
        requestEntity.put("salt", userToken);
        requestEntity.put("appId", appId);
        requestEntity.put("tenantSid", profile.getTenantSid());
        requestEntity.put("tenantId",  profile.getTenantId());
        requestEntity.put("tenantName", profile.getTenantName());

        // 日志中隐藏用户token
        Map<String, Object> logEntity = new HashMap<>(requestEntity);
        // The masked copy is only for logging; the map that is sent still holds the real salt
        // value.
        logEntity.put("salt", "******");

        // 初始化参数
        URI uri = null;
        // These are declared outside the try so the catch block can log however far the request
        // got.
        HttpResponse response = null;
        OpsResponse<OpsTokenDTO> opsResponse = null;

        // 开始请求
        try {
            // A missing opsUrl property turns into the text "null" when concatenated, giving a URL
            // that starts with "null/api/v1/auth/token".
            uri = DWURIBuilder.create(opsUrl + requestPath).build();
            log.debug(">>>>> Get Ops Token: url = {}, requestBody = {}", uri, logEntity);

            HttpPost request = new DWHttpPost(uri);
            request.setEntity(new DWJsonEntity(requestEntity));
            response = httpClient.execute(request);
            opsResponse = HttpResponseUtils.getResponseEntity(response, request, new TypeToken<OpsResponse<OpsTokenDTO>>(){}.getType());
            log.debug(">>>>> Get Ops Token: url = {}, requestBody = {}, response = {}, opsResponse = {}", uri, logEntity, response, opsResponse);

            return Optional.ofNullable(opsResponse)
                    .map(OpsResponse::getData)
                    .map(OpsTokenDTO::getToken)
                    .orElse(null);

        } catch (Exception ex) {
            // The exception is the extra last argument, so SLF4J logs it as a throwable with its
            // stack trace and does not fill a placeholder with it.
            log.error("get ops token error -> url = {}, requestBody = {}, response = {}, opsResponse = {}", uri, logEntity, response, opsResponse, ex);
            return null;
        }
    }
}
