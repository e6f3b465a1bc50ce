/*
 * Copies the current service context's profile map into a typed DWProfileDTO by reading six fixed
 * keys: the user and tenant sid, id and name.
 */
package com.drarenor.app.cloud.resources.service.utils;

import com.drarenor.app.service.DWServiceContext;

import java.util.Map;

/**
 * @description: {@link com.drarenor.app.service.DWServiceContext#getProfile()} 返回的是 Map 对象，
 *               难以直接使用，该工具类用于将其转为 DWProfileDTO 实体，以便在资源服务中使用，减少出错机率。
 */
public final class DWProfileUtils {

    /**
     * 获取 Profile DTO 信息
     */
    public static DWProfileDTO getProfile() {
        // The profile comes from the context that DWServiceContext.getContext() returns at call
        // time.
        final Map<String, Object> profileMap = DWServiceContext.getContext().getProfile();
        final DWProfileDTO profile = new DWProfileDTO();
        // The casts expect the sids as Long and the rest as String; a value of another type throws
        // ClassCastException, while a missing key leaves that field null.
        profile.setUserSid((Long) profileMap.get("userSid"));
        profile.setUserId((String) profileMap.get("userId"));
        profile.setUserName((String) profileMap.get("userName"));
        profile.setTenantSid((Long) profileMap.get("tenantSid"));
        profile.setTenantId((String) profileMap.get("tenantId"));
        profile.setTenantName((String) profileMap.get("tenantName"));
        return profile;
    }

    /**
     * 避免工具类被实例化
     */
    private DWProfileUtils() {
    }

}
