/*
 * Registers four IDWRedissonPrefix beans, one each from DWAppRedissonPrefix,
 * DWTenantRedissonPrefix, DWUserRedissonPrefix and DWUserIgnoreTenantRedissonPrefix, each built
 * from the Spring Environment. All four share one interface type, so injecting by type alone would
 * be ambiguous; the bean names are what tell them apart. @DependsOn makes Spring create the three
 * listed beans before this configuration's beans.
 */
package com.drarenor.app.autoconfigure;

import com.drarenor.app.redisson.service.IDWRedissonPrefix;
import com.drarenor.app.redisson.service.impl.DWAppRedissonPrefix;
import com.drarenor.app.redisson.service.impl.DWTenantRedissonPrefix;
import com.drarenor.app.redisson.service.impl.DWUserIgnoreTenantRedissonPrefix;
import com.drarenor.app.redisson.service.impl.DWUserRedissonPrefix;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.Environment;

/**
 * 透过Spring控制多个实现
 */
@DependsOn({"redissonRequestContextProvider","dw-spring-context-utils","dw-json-config"})
@Configuration
public class DWRedissonLockPrefixConfiguration {

    // Each constructor may throw a checked exception, which Spring reports as a bean creation
    // failure.
    @Bean(value = "redisson-lock-prefix-app")
    public IDWRedissonPrefix redissonAppPrefix(Environment environment) throws Exception {
        return new DWAppRedissonPrefix(environment);
    }

    @Bean(value = "redisson-lock-prefix-tenant")
    public IDWRedissonPrefix redissonTenantPrefix(Environment environment) throws Exception {
        return new DWTenantRedissonPrefix(environment);
    }

    @Bean(value = "redisson-lock-prefix-user")
    public IDWRedissonPrefix redissonUserPrefix(Environment environment) throws Exception {
        return new DWUserRedissonPrefix(environment);
    }

    @Bean(value = "redisson-lock-prefix-user-ignore-tenant")
    public IDWRedissonPrefix redissonUserExcludeTenantPrefix(Environment environment) throws Exception {
        return new DWUserIgnoreTenantRedissonPrefix(environment);
    }

}
