/*
 * Mutable holder with no validation: every field starts null and each setter stores what it is
 * given, so whoever fills it decides which of the five values are present.
 */
package com.drarenor.gateway.service.permission.pojo;

/**
 * 服务权限验证的参数: 使用者与应用的 token、应用 ID、呼叫的 URL 与 HTTP 方法
 */
public class DWServicePermissionParam {

    private String userToken;
    private String appToken;
    private String appId;
    private String url;
    /**
     * The HTTP method is kept as a plain string, with no case change or check.
     */
    private String method;

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public String getAppToken() {
        return appToken;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }
}
