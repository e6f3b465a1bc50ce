package com.obnenia.component.redis.api;

import java.util.Properties;

/**
 * Gives the Redis settings, one entry per Redis name: name=host,port,timeout,maxTotal,maxIdle,maxWaitMillis.
 */
public interface RedisPropertiesProvider {

    /**
     * Each value holds six comma-separated fields in the order of the type comment above.
     */
    Properties get();
}
