// Stand-in for the maker's IAM client library (com.drarenor.iam), a sign-in service client: the status and body of an answer.
package com.drarenor.iam;

public class HttpResponseModel {

    private final int httpStatusCode;
    private final String responseBody;

    public HttpResponseModel(int httpStatusCode, String responseBody) {
        this.httpStatusCode = httpStatusCode;
        this.responseBody = responseBody;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
