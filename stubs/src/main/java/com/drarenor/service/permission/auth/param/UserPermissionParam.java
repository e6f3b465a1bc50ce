// Stand-in for the maker's service-permission client library (com.drarenor.service.permission), a sign-in service client: a user's call to an API of an app.
package com.drarenor.service.permission.auth.param;

public class UserPermissionParam extends TenantPermissionParam {

    private String tableName;
    private String userId;
    private long userSid;

    public void setTableName(String tableName) { this.tableName = tableName; }
    public void setUserId(String userId) { this.userId = userId; }
    public void setUserSid(long userSid) { this.userSid = userSid; }

    @Override
    public String toString() {
        return super.toString() + "{userId=" + userId + ", userSid=" + userSid + ", tableName=" + tableName + "}";
    }
}
