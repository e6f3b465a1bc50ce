/*
 * Checks the caller of a cross-cloud usage query by sending the token from the query's source to
 * that source cloud's IAM token-analysis endpoint. On success it puts the user profile into the
 * current DWServiceContext. verify first refuses a request whose source is already marked as
 * invoked. It then posts through invokeOtherCloudIAMAPIWithDWHttpClient, which throws on any
 * non-200 reply. Finally, getIamResult turns the reply body into a success and datas map that
 * verify reads.
 */
package com.drarenor.app.cloud.resources.service.impl;

import com.drarenor.app.cloud.resources.service.pojo.UsageStatsPageableCrossCloudQueryParams;
import com.drarenor.app.container.exceptions.DWException;
import com.drarenor.app.resource.DWApplicationMessageResourceBundleUtils;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.gateway.token.exception.DWTokenVerifyFailedException;
import com.drarenor.http.client.DWHttpClient;
import com.drarenor.http.client.entity.DWJsonEntity;
import com.drarenor.http.client.utils.DWAppUriUtils;
import com.drarenor.http.client.utils.DWRequestHeaderUtils;
import com.drarenor.http.client.utils.DWURIBuilder;
import com.drarenor.iam.DWIAMProperties;
import com.drarenor.iam.HttpRequestModel;
import com.drarenor.iam.HttpResponseModel;
import com.drarenor.iam.IAMHttpRequester;
import com.drarenor.utils.DWTenantUtils;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

public class CrossCloudQueryUserVerifier {
    @Autowired
    private Environment environment;

    @Autowired
    private DWHttpClient httpClient;

    @Autowired
    private DWIAMProperties dwiamProperties;

    /**
     * The source must be non-null, because its invoked flag, IAM URL and token are all read from
     * it. The method returns normally only after a profile has been set.
     */
    public void verify(UsageStatsPageableCrossCloudQueryParams crossCloudQueryParams) throws Exception {
        // A source already marked as invoked means the query has come back around, so it stops
        // here instead of calling the other cloud again.
        if(crossCloudQueryParams.getSource().isInvoked()) {
            throw new DWException("This is a circular invocation!");
        }

        // With an empty map, the POST is sent with no body at all, because the entity is set only
        // when params has entries.
        Map<String, Object> params = Collections.emptyMap();

        String verifyTokenServicePath = dwiamProperties.getApiPathUserTokenAnalyze();
        HttpResponseModel iamResult = invokeOtherCloudIAMAPIWithDWHttpClient(
                crossCloudQueryParams.getSource().getSourceIamUrl(), verifyTokenServicePath,params,crossCloudQueryParams.getSource().getToken());

        // A null result ends in error 10901. A result whose map lacks a true success flag ends in
        // error 10902, with the HTTP status and body as message arguments.
        if (iamResult != null) {
            Map<String, Object> tokenMap = getIamResult(iamResult);
            if (tokenMap.containsKey("success") && (Boolean) tokenMap.get("success")) {
                // The datas map holds userId, userName and tenantSid. It also holds userSid,
                // tenantId and tenantName when the code below found them.
                Map<String, Object> profile = (Map<String, Object>) tokenMap.get("datas");
                DWServiceContext.getContext().setProfile(profile);
            } else {
                StringBuilder extraMessage = new StringBuilder();
                extraMessage.append("status:").append(iamResult.getHttpStatusCode());
                extraMessage.append(", response:").append(iamResult.getResponseBody());
                throw new DWTokenVerifyFailedException("10902", DWApplicationMessageResourceBundleUtils.getApplicationResourceBundle("10902", "10902", new Object[]{iamResult.getHttpStatusCode(), iamResult.getResponseBody()}));
            }
        } else {
            throw new DWTokenVerifyFailedException("10901",DWApplicationMessageResourceBundleUtils.getApplicationResourceBundle("10901", "10901", new Object[]{}));
        }
    }

    /**
     * Turns a 200 reply into a map with success true and the parsed user fields under datas. Any
     * other status gives success false, with the status and raw body under datas.
     */
    private Map<String, Object> getIamResult(HttpResponseModel iamResponse) throws Exception{
        int httpStatusCode = iamResponse.getHttpStatusCode();
        Map<String, Object> dataMap = new HashMap<>();
        Map<String, Object> response = new HashMap<>();

        if (httpStatusCode == 200) {
            String responseBody = iamResponse.getResponseBody();
            JSONObject responseJson = new JSONObject(responseBody);

            // JSONObject.get throws if id or name is missing, and the cast fails if the value is
            // not a string.
            String userId = (String) responseJson.get("id");
            String userName = (String) responseJson.get("name");

            // 判斷是否開啟 MultiTenant
            if (DWTenantUtils.isTenantenabled()) {
                if (responseJson.has("tenantId")) {
                    String tenantId = (String) responseJson.get("tenantId");
                    dataMap.put("tenantId", tenantId);
                }
                if (responseJson.has("tenantName")) {
                    String tenantName = (String) responseJson.get("tenantName");
                    dataMap.put("tenantName", tenantName);
                }
            }

            // tenantSid is required and may arrive as any JSON number. For example, an int 42 is
            // stored as the Long 42.
            Long tenantSid = ((Number) responseJson.get("tenantSid")).longValue();
            dataMap.put("tenantSid", tenantSid);

            // sid is optional. When it is present it is stored under the key userSid as a long.
            Number sid = responseJson.has("sid") ? (Number)responseJson.get("sid") : null;
            if (null != sid ) {
                dataMap.put("userSid", sid.longValue());
            }

            dataMap.put("userId", userId);
            dataMap.put("userName", userName);

            response.put("datas", dataMap);
            response.put("success", true);
        } else {
            dataMap.put("iamHttpStatusCode", httpStatusCode);
            dataMap.put("message", iamResponse.getResponseBody());
            response.put("datas", dataMap);
            response.put("success", false);
            response.put("description", "調用IAM 服務失敗錯誤");
        }

        return response;
    }

    /**
     * The target is built from the source cloud's iamUrl and invokeURL.
     */
    public HttpResponseModel invokeOtherCloudIAMAPIWithDWHttpClient(String iamUrl, String invokeURL , Map<String, Object> params, String token) throws Exception {

        //url
        URI uri = URI.create(iamUrl + invokeURL);

        // The URI is a plain join of the two strings with no separator added, so one of them must
        // supply the slash.
        HttpPost post = new HttpPost(uri);

        //body
        if (!params.isEmpty())
            post.setEntity(new DWJsonEntity(params));
        // The token header and JSON content type are added after the IAM-required headers, so they
        // replace any entries with the same names.
        Map<String, String> headers = DWRequestHeaderUtils.getIamApiRequiredHeaders();
        headers.put("Content-Type", "application/json;charset=UTF-8");
        headers.put("digi-middleware-auth-user", token);

        String responseBody = "";
        HttpResponse response = httpClient.execute(post, () -> {
            return headers;
        });
        int statusCode = response.getStatusLine().getStatusCode();
        HttpResponseModel responseModel;
        // The stream is closed when the block ends. If the entity gives no stream, the body stays
        // an empty string.
        try (InputStream responseStream = response.getEntity().getContent()) {
            if (Objects.nonNull(responseStream)) {
                responseBody = IOUtils.toString(responseStream, StandardCharsets.UTF_8);
            }
            responseModel = new HttpResponseModel(statusCode, responseBody);
        }

        // Any status other than 200 is turned into the exception built by
        // IAMHttpRequester.handleHttpStatus. The request is recorded with its full URL, its
        // headers and an empty body.
        if (responseModel.getHttpStatusCode() != HttpStatus.SC_OK) {
            HttpRequestModel requestModel = new HttpRequestModel();
            requestModel.setUrl(iamUrl + invokeURL);
            requestModel.setRequestHeader(headers);
            requestModel.setRequestBody("");
            throw IAMHttpRequester.handleHttpStatus(requestModel, responseModel);
        }

        return responseModel;
    }
}
