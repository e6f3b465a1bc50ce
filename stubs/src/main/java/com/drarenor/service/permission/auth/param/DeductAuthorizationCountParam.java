// Stand-in for the maker's service-permission client library (com.drarenor.service.permission), a sign-in service client: how many uses to take off an authorization.
package com.drarenor.service.permission.auth.param;

public class DeductAuthorizationCountParam {

    private transient String authSecretKey;
    private int decreaseCount;

    public String getAuthSecretKey() { return authSecretKey; }
    public void setAuthSecretKey(String authSecretKey) { this.authSecretKey = authSecretKey; }
    public void setDecreaseCount(int decreaseCount) { this.decreaseCount = decreaseCount; }
}
