package com.drarenor.app.cloud.resources.service;

import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.iam.UserTokenService;
import com.drarenor.utils.DWTenantUtils;

import java.util.Map;

/**
 * 权限: who the caller is, from the profile of the current service call. The operator's own tenant
 * ({@value #DRARENOR_TENANT_ID}) sees every tenant's data and may use the OM services; any other
 * tenant sees only its own.
 */
public class AuthorizationUtils {

    public static final String DRARENOR_TENANT_ID = "99990000";

    /**
     * The tenant id of the caller, or null when the call has no signed-in profile.
     */
    public static String getCurrentTenantId() {
        Map<String, Object> profile = DWServiceContext.getContext().getProfile();
        // The profile key for the tenant id comes from DWTenantUtils rather than a literal.
        Object tenantId = profile == null ? null : profile.get(DWTenantUtils.getIamTenantIdKey());
        return tenantId == null ? null : tenantId.toString();
    }

    public static boolean isDrarenorUser() {
        // False when the call has no profile, since null never equals the operator's id.
        return DRARENOR_TENANT_ID.equals(getCurrentTenantId());
    }

    public static boolean tenantIdEquals(String tenantId) {
        // A null argument never matches, even when the caller has no tenant either.
        return tenantId != null && tenantId.equals(getCurrentTenantId());
    }

    /**
     * Refuses a caller that is not of the operator's tenant.
     */
    public static void checkDrarenorUserAuthority() {
        if (!isDrarenorUser()) {
            // The message names the caller's tenant, which is null when there is no signed-in
            // profile.
            throw new DWRuntimeException(String.format("Tenant(%s) has no authority to use this service, only the operator's tenant has!",
                    getCurrentTenantId()));
        }
    }

    /**
     * An IAM token for acting in the given tenant on this app's behalf.
     */
    public static String getIntegrationToken(UserTokenService userTokenService, String tenantId) throws Exception {
        return userTokenService.getIntegrationToken(tenantId);
    }
}
