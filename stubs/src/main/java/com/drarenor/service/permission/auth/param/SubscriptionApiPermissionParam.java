// Stand-in for the maker's service-permission client library (com.drarenor.service.permission), a sign-in service client: a user's call to a subscribed API.
package com.drarenor.service.permission.auth.param;

public class SubscriptionApiPermissionParam extends UserPermissionParam {

    private transient String userToken;
    private String authMode;

    public String getUserToken() { return userToken; }
    public void setUserToken(String userToken) { this.userToken = userToken; }
    public void setAuthMode(String authMode) { this.authMode = authMode; }

    @Override
    public String toString() {
        return super.toString() + "{authMode=" + authMode + "}";
    }
}
