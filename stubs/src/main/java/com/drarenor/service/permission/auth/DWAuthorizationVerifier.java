// Stand-in for the maker's service-permission client library (com.drarenor.service.permission), a sign-in service client: asks the permission host whether a call is allowed.
// Each check throws when the host refuses; the exception's message is the host's answer.
package com.drarenor.service.permission.auth;

import com.drarenor.service.permission.auth.param.DeductAuthorizationCountParam;
import com.drarenor.service.permission.auth.param.SubscriptionApiPermissionParam;
import com.drarenor.service.permission.auth.param.TenantPermissionParam;
import com.drarenor.service.permission.auth.param.UserPermissionParam;

import java.util.Map;

public interface DWAuthorizationVerifier {

    Map<String, Object> verifyUserServicePermission(String hostUrl, UserPermissionParam param) throws Exception;

    Map<String, Object> verifyTenantServicePermission(String hostUrl, TenantPermissionParam param) throws Exception;

    Map<String, Object> verifySubscriptionApiPermission(String hostUrl, Map<String, String> headers,
                                                        SubscriptionApiPermissionParam param) throws Exception;

    Object deductAuthorizationCount(String hostUrl, String appToken, DeductAuthorizationCountParam param) throws Exception;
}
