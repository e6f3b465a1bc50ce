// Stand-in for the maker's IAM client library (com.drarenor.iam), a sign-in service client: one request to IAM and the pool settings (seconds).
package com.drarenor.iam;

import java.util.HashMap;
import java.util.Map;

public class HttpRequestModel {

    private String url;
    private Map<String, String> requestHeader = new HashMap<>();
    private String requestBody = "";
    private int connectionTimeout = 10;
    private int soTimeout = 30;
    private int connectionPoolRequestTimeout = 10;
    private int maxTotalConnections = 50;

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public Map<String, String> getRequestHeader() { return requestHeader; }
    public void setRequestHeader(Map<String, String> requestHeader) { this.requestHeader = requestHeader; }
    public String getRequestBody() { return requestBody; }
    public void setRequestBody(String requestBody) { this.requestBody = requestBody; }
    public int getConnectionTimeout() { return connectionTimeout; }
    public int getSoTimeout() { return soTimeout; }
    public int getConnectionPoolRequestTimeout() { return connectionPoolRequestTimeout; }
    public int getMaxTotalConnections() { return maxTotalConnections; }
}
