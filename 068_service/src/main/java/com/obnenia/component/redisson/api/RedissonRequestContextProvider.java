package com.obnenia.component.redisson.api;

import java.util.Map;

/**
 * Gives the distributed-lock component the profile (tenant, user) of the current request.
 */
public interface RedissonRequestContextProvider {

    /**
     * The profile belongs to the current request, so it is read anew for each lock request rather
     * than once per application.
     */
    Map<String, Object> getProfile();
}
