// Stand-in for the maker's service-permission client library (com.drarenor.service.permission), a sign-in service client: a tenant's call to an API of an app.
package com.drarenor.service.permission.auth.param;

public class TenantPermissionParam {

    private String appId;
    private String path;
    private String method;
    private transient String appToken;
    private String tenantId;
    private long tenantSid;

    public void setAppId(String appId) { this.appId = appId; }
    public void setPath(String path) { this.path = path; }
    public void setMethod(String method) { this.method = method; }
    public String getAppToken() { return appToken; }
    public void setAppToken(String appToken) { this.appToken = appToken; }
    public void setTenantId(String tenantId) { this.tenantId = tenantId; }
    public void setTenantSid(long tenantSid) { this.tenantSid = tenantSid; }

    /** Tokens are sent as headers and left out here, so logs never show them. */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "{appId=" + appId + ", path=" + path + ", method=" + method
                + ", tenantId=" + tenantId + ", tenantSid=" + tenantSid + "}";
    }
}
