/*
 * Registers a Redis service bean and a key-prefix provider bean, each only when the context has no
 * bean of that type yet. The service wraps the "redisTemplate" bean in a DefaultRedisService,
 * built with whichever RedisPrefixProvider the context holds: this file's default, or one defined
 * elsewhere.
 */
package com.drarenor.app.autoconfigure;

import com.obnenia.component.redis.api.RedisPrefixProvider;
import com.drarenor.app.redis.service.DWRedisService;
import com.drarenor.app.redis.service.DefaultRedisPrefixProvider;
import com.drarenor.app.redis.service.DefaultRedisService;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * The two named beans are created before this configuration and its beans.
 */
@Configuration
@DependsOn({"dw-spring-context-utils", "dw-json-config"})
public class DWRedisAutoConfiguration {

    // the program's "redisTemplate" (Boot's, or Redisson's in 023) is a RedisTemplate<Object, Object>: taken by name, raw
    @Bean
    @ConditionalOnMissingBean
    @SuppressWarnings({"rawtypes", "unchecked"})
    public DWRedisService redisService(@Qualifier("redisTemplate") RedisTemplate redisTemplate, RedisPrefixProvider redisPrefixProvider) {
        DefaultRedisService redisService = new DefaultRedisService(redisPrefixProvider);
        // The template is attached through a setter after construction, not passed to the
        // constructor.
        redisService.setOperator(redisTemplate);
        return redisService;
    }

    @Bean
    @ConditionalOnMissingBean
    public RedisPrefixProvider redisPrefixProvider(){
        // Used only when no other RedisPrefixProvider is defined.
        return new DefaultRedisPrefixProvider();
    }
}
