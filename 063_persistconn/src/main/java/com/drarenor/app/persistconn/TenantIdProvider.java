/*
 * Resolves the tenant id and tenant sid for the current call. Each is taken from the context
 * profile when it holds a non-blank value, and otherwise from a static fallback shared by all
 * callers and set through the matching setter.
 */
package com.drarenor.app.persistconn;

import com.drarenor.app.service.DWServiceContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class TenantIdProvider {


    private static String _tenantSid = "";
    private static String _tenantId = "";

    public static String getTenantId() {
        Map<String,Object> profile = DWServiceContext.getContext().getProfile();
        Optional<Map<String, Object>> profileOptional = profile == null ? Optional.empty() : Optional.of(profile);

        // A missing profile or key yields "", and a non-string value is converted with
        // String.valueOf; a blank result drops through to the fallback, which is itself "" until
        // set.
        String tenantId = String.valueOf(profileOptional.orElse(new HashMap<>()).getOrDefault("tenantId", ""));
        if(!StringUtils.isBlank(tenantId)){
            return tenantId;
        }

        return _tenantId;
    }

    public static void setTenantId(String tenantId){
        _tenantId = tenantId;
    }

    public static String getTenantSid() {
        Map<String,Object> profile = DWServiceContext.getContext().getProfile();
        Optional<Map<String, Object>> profileOptional = profile == null ? Optional.empty() : Optional.of(profile);

        String tenantSid = String.valueOf(profileOptional.orElse(new HashMap<>()).getOrDefault("tenantSid", ""));
        if(!StringUtils.isBlank(tenantSid)){
            return tenantSid;
        }

        return _tenantSid;
    }

    public static void setTenantSid(String tenantSid){
        _tenantSid = tenantSid;
    }
}
