// Stand-in for the maker's IAM client library (com.drarenor.iam), a sign-in service client: sends requests to IAM and turns a failed answer into an
// exception. It decides nothing itself: whatever IAM answers is passed on.
package com.drarenor.iam;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public final class IAMHttpRequester {

    private static volatile DWIAMProperties properties;

    private IAMHttpRequester() {
    }

    public static DWIAMProperties getProperties() {
        if (properties == null) {
            synchronized (IAMHttpRequester.class) {
                if (properties == null) {
                    properties = new DWIAMProperties();
                }
            }
        }
        return properties;
    }

    public static void setProperties(DWIAMProperties iamProperties) {
        properties = iamProperties;
    }

    /** A request model with the default pool settings. */
    public static HttpRequestModel getHttpRequestModel() {
        return new HttpRequestModel();
    }

    /** POSTs the model's body as JSON with its headers. */
    public static HttpResponseModel submitRequest(HttpRequestModel requestModel) throws IOException {
        HttpPost post = new HttpPost(requestModel.getUrl());
        requestModel.getRequestHeader().forEach(post::setHeader);
        post.setEntity(new StringEntity(requestModel.getRequestBody(), ContentType.APPLICATION_JSON));
        try (CloseableHttpResponse response = HttpConnectionManager.getHttpClient(requestModel).execute(post)) {
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            return new HttpResponseModel(response.getStatusLine().getStatusCode(), body);
        }
    }

    /** The exception that reports a failed IAM answer; its message is IAM's body. */
    public static Exception handleHttpStatus(HttpRequestModel requestModel, HttpResponseModel responseModel) {
        return new IAMException(requestModel.getUrl(), responseModel.getHttpStatusCode(), responseModel.getResponseBody());
    }

    public static class IAMException extends Exception {
        private final String url;
        private final int httpStatusCode;

        public IAMException(String url, int httpStatusCode, String responseBody) {
            super(responseBody);
            this.url = url;
            this.httpStatusCode = httpStatusCode;
        }

        public String getUrl() {
            return url;
        }

        public int getHttpStatusCode() {
            return httpStatusCode;
        }
    }
}
