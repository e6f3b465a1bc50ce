// Stand-in for the maker's IAM client library (com.drarenor.iam), a sign-in service client: gets from IAM a token for acting in a tenant on this app's
// behalf. A failed answer throws; no token is made up.
package com.drarenor.iam;

import java.util.Collections;

import org.json.JSONObject;

public class UserTokenService {

    public static final String API_PATH_INTEGRATION_TOKEN = "/api/iam/v2/identity/token/integration";

    public String getIntegrationToken(String tenantId) throws Exception {
        ServiceModel model = new ServiceModel();
        model.setInvokeURL(API_PATH_INTEGRATION_TOKEN);
        model.setParams(Collections.singletonMap("tenantId", tenantId));
        HttpResponseModel response = (HttpResponseModel) IAMService.invoke(model);
        if (response.getHttpStatusCode() != 200) {
            HttpRequestModel request = IAMHttpRequester.getHttpRequestModel();
            request.setUrl(IAMHttpRequester.getProperties().getIamUrl() + API_PATH_INTEGRATION_TOKEN);
            throw IAMHttpRequester.handleHttpStatus(request, response);
        }
        return new JSONObject(response.getResponseBody()).getString("token");
    }
}
