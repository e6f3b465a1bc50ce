/*
 * Registers a default Redis settings provider, and a DWRedisManager built from it, each only when
 * the context has no bean of that type yet. Spring calls the manager's onCreate after construction
 * and onDestory at context shutdown, which ties the manager's pools to the container's lifecycle.
 */
package com.drarenor.app.autoconfigure;

import com.obnenia.component.redis.api.RedisPropertiesProvider;
import com.drarenor.app.redis.DWRedisManager;

import dap.framework.service.component.redis.DapRedisPropertiesProvider;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The shared Jedis pools named in dw-redis.properties, created at start and closed at shutdown.
 */
@Configuration
public class DWRedisManagerAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public RedisPropertiesProvider redisPropertiesProvider() {
        return new DapRedisPropertiesProvider();
    }

    @Bean(name = "dw-redis-manager", initMethod = "onCreate", destroyMethod = "onDestory")
    @ConditionalOnMissingBean
    public DWRedisManager redisManager(RedisPropertiesProvider redisPropertiesProvider) {
        return new DWRedisManager(redisPropertiesProvider);
    }
}
