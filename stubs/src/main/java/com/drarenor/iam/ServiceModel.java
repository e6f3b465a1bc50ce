// Stand-in for the maker's IAM client library (com.drarenor.iam), a sign-in service client: an IAM API to call: its path, JSON parameters and the user token.
package com.drarenor.iam;

import java.util.Map;

public class ServiceModel {

    private String invokeURL;
    private Map<String, Object> params;
    private String token;

    public String getInvokeURL() { return invokeURL; }
    public void setInvokeURL(String invokeURL) { this.invokeURL = invokeURL; }
    public Map<String, Object> getParams() { return params; }
    public void setParams(Map<String, Object> params) { this.params = params; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
}
