package com.obnenia.component.redis.api;

import com.drarenor.app.redis.service.IDWRedisPrefix;

/**
 * Gives the key prefix strategy registered under a prefix type (a bean name).
 */
public interface RedisPrefixProvider {

    /**
     * prefixType is a bean name, e.g. "redisson-lock-prefix-tenant", the default used by
     * DefaultRedisService.
     */
    IDWRedisPrefix get(String prefixType);
}
