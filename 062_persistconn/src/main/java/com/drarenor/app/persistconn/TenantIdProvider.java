/*
 * Resolves the tenant id for the current call: a non-blank tenantId in the service context's
 * profile wins, otherwise the value last stored through setTenantId is returned.
 */
package com.drarenor.app.persistconn;

import com.drarenor.app.service.DWServiceContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class TenantIdProvider {

    /**
     * Shared by all threads; stays empty until setTenantId runs.
     */
    private static String _tenantId = "";

    public static String getTenantId() {
        // prefer the tenantId from the current profile, fall back to the stored one
        Map<String,Object> profile =
            DWServiceContext.getContext().getProfile();
        Optional<Map<String, Object>> profileOptional =
            profile == null
                ? Optional.empty()
                : Optional.of(profile);
        // A null profile is treated as an empty map, so a missing profile or key gives a blank id
        // and falls back to the stored one.
        String tenantId = String.valueOf(profileOptional.orElse(new HashMap<>()).getOrDefault("tenantId", ""));
        if(!StringUtils.isBlank(tenantId)) {
            return tenantId;
        }
        return _tenantId;
    }

    public static void setTenantId(String _tenantId) {
        TenantIdProvider._tenantId = _tenantId;
    }
}
