// Stand-in for the maker's IAM client library (com.drarenor.iam), a sign-in service client: calls an IAM API at the configured IAM URL and returns its
// answer as an HttpResponseModel.
package com.drarenor.iam;

import com.google.gson.Gson;

import java.util.Collections;

public final class IAMService {

    private IAMService() {
    }

    public static Object invoke(ServiceModel model) throws Exception {
        DWIAMProperties properties = IAMHttpRequester.getProperties();
        if (properties.getIamUrl() == null || properties.getIamUrl().isEmpty()) {
            throw new IllegalStateException("No IAM URL set (iamUrl)");
        }
        HttpRequestModel request = IAMHttpRequester.getHttpRequestModel();
        request.setUrl(properties.getIamUrl() + model.getInvokeURL());
        request.setRequestBody(new Gson().toJson(model.getParams() == null ? Collections.emptyMap() : model.getParams()));
        if (properties.getAppToken() != null && !properties.getAppToken().isEmpty()) {
            request.getRequestHeader().put("digi-middleware-auth-app", properties.getAppToken());
        }
        if (model.getToken() != null) {
            request.getRequestHeader().put("digi-middleware-auth-user", model.getToken());
        }
        return IAMHttpRequester.submitRequest(request);
    }
}
