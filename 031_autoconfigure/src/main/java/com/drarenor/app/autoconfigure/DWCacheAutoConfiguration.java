/*
 * Configures Spring caching to use Redis when a Redis host is configured, and a no-op cache
 * manager otherwise. The Redis manager is registered only when DWCacheEnableCondition matches. It
 * gives the "dwapiplatform" cache an entry lifetime of keyExpiredTime seconds and uses a
 * connection factory found in the application context. When no CacheManager bean exists, a
 * NoOpCacheManager is registered under the same name instead. The key generator registers
 * suppliers for "token" and "appId" with DWCacheKeyGenerator, and it reads the Environment that
 * Spring passes in through setEnvironment. The beans named in @DependsOn are initialised first
 * because SpringContextUtils lookups in this class rely on them.
 */
package com.drarenor.app.autoconfigure;

import com.obnenia.component.cache.api.CacheRequestContextProvider;
import com.drarenor.app.autoconfigure.condition.DWCacheEnableCondition;
import com.drarenor.app.cache.DWCacheKeyGenerator;
import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.module.spring.SpringContextUtils;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CachingConfigurerSupport;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.cache.support.NoOpCacheManager;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.connection.RedisConnectionFactory;

@Configuration
@EnableCaching
@DependsOn({"cacheRequestContextProvider","dw-spring-context-utils","dw-json-config"})
public class DWCacheAutoConfiguration extends CachingConfigurerSupport implements EnvironmentAware {
    private static final String REDIS_FACTORY_BEAN_NAME = "redisConnectionFactory";

    // An empty default means a missing property gives "", which cacheManager replaces with 86400
    // seconds (one day).
    @Value("${keyExpiredTime:}")
    private String keyExpiredTime = null;

    @Value("${appId}")
    private String appId;

    private Environment environment;

    @Override
    @Bean
    @Conditional(DWCacheEnableCondition.class)
    public RedisCacheManager cacheManager() {
        if (StringUtils.isEmpty(keyExpiredTime)){
            keyExpiredTime = "86400";
        }
        // Long.parseLong throws NumberFormatException for a non-numeric value; for example, "3600"
        // makes entries expire after one hour. Only "dwapiplatform" gets this TTL, and other
        // caches keep defaultCacheConfig settings.
        RedisCacheConfiguration dwapiplatformConf = RedisCacheConfiguration.defaultCacheConfig().entryTtl(Duration.ofSeconds(Long.parseLong(keyExpiredTime)));
        Map<String, RedisCacheConfiguration> cacheConfigurations = new HashMap<>();
        cacheConfigurations.put("dwapiplatform",dwapiplatformConf);

        return org.springframework.data.redis.cache.RedisCacheManager
                .RedisCacheManagerBuilder
                .fromConnectionFactory(generateRedisConnectionFactory())
                .withInitialCacheConfigurations(cacheConfigurations)
                .build();
    }
    // This shares the bean name "cacheManager" with the Redis manager, so it is created only when
    // caching is disabled and no other CacheManager was defined.
    @Bean("cacheManager")
    @ConditionalOnMissingBean(CacheManager.class)
    public NoOpCacheManager cacheManagerOnDWCacheDisabled() {
        return new NoOpCacheManager();
    }

    @Bean(value = "dwCacheKeyGenerator")
    public KeyGenerator keyGenerator() {
        boolean cacheEnabled = DWCacheEnableCondition.isCacheEnabled(environment);
        // With no Redis host configured, the bean method returns null, and no key-part suppliers
        // are registered.
        if (!cacheEnabled) {
            return null;
        }
        DWCacheKeyGenerator.registerReplacement("token", () -> {
            // The provider is looked up inside the supplier, so the token comes from the provider
            // each time the supplier runs, not once at startup.
            CacheRequestContextProvider requestContextProvider = (CacheRequestContextProvider)SpringContextUtils.getBean("cacheRequestContextProvider");
            String token = requestContextProvider.getToken();
            return token;
        });
        DWCacheKeyGenerator.registerReplacement("appId", () -> {
            return appId;
        });
        return new DWCacheKeyGenerator();
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    private RedisConnectionFactory generateRedisConnectionFactory(){
        /* With several factories, prefer the one named "redisConnectionFactory" */
        String[] redisConnectionFactoryNames = SpringContextUtils.getContext().getBeanNamesForType(RedisConnectionFactory.class);
        // With zero factories startup fails, and with exactly one factory that one is used
        // whatever its name.
        if(redisConnectionFactoryNames.length == 0){
            throw new DWRuntimeException("Not found 'RedisConnectionFactory' bean in application context");
        }else if(redisConnectionFactoryNames.length == 1){
            return (RedisConnectionFactory) SpringContextUtils.getBean(redisConnectionFactoryNames[0]);
        }else{
            // Without a bean named "redisConnectionFactory", the first name returned by the
            // context wins.
            RedisConnectionFactory bean = (RedisConnectionFactory) SpringContextUtils.getBean(redisConnectionFactoryNames[0]);
            if(Arrays.asList(redisConnectionFactoryNames).contains(REDIS_FACTORY_BEAN_NAME)){
                bean = (RedisConnectionFactory) SpringContextUtils.getBean(REDIS_FACTORY_BEAN_NAME);
            }
            return bean;
        }
    }

}
