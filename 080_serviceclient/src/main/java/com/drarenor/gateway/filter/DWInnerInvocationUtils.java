package com.drarenor.gateway.filter;

import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.gateway.service.permission.util.AESUtil;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

/**
 * The token of a call between the program's own services: the caller's profile with an expiry,
 * encrypted as the security-token is, sent in the header HEADER_KEY_INNER_TOKEN.
 */
public class DWInnerInvocationUtils {

    public static final String HEADER_KEY_INNER_TOKEN = "inner-token";

    /**
     * 内部调用token的生效时间为10分钟
     */
    static final long EFFECTIVE_TIME = 1000L * 60 * 10;

    private DWInnerInvocationUtils() {
    }

    public static String getInnerToken(Map<String, Object> profile) {
        Map<String, Object> innerToken = new HashMap<>();
        // A null profile is sent as an empty object, so the token always carries a profile.
        innerToken.put("profile", profile == null ? new HashMap<>() : profile);
        // An absolute expiry in epoch milliseconds. A token made at 1,000,000 expires at
        // 1,600,000.
        innerToken.put("expirationTime", Instant.now().toEpochMilli() + EFFECTIVE_TIME);
        try {
            return AESUtil.encrypt(DWGsonProvider.getGson().toJson(innerToken));
        } catch (Exception e) {
            // Any encryption failure becomes unchecked, with its cause kept.
            throw new DWRuntimeException("create inner token failed", e);
        }
    }
}
