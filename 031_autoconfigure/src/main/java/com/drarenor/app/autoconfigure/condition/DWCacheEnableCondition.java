/*
 * Treats caching as enabled exactly when spring.data.redis.host has a non-empty value. matches
 * applies this test as a Spring condition, and isCacheEnabled lets code that already holds an
 * Environment make the same check.
 */
package com.drarenor.app.autoconfigure.condition;

import java.util.Objects;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class DWCacheEnableCondition implements Condition {
    @Override
    public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
        Environment environment = conditionContext.getEnvironment();
        return isCacheEnabled(environment);
    }

    public static boolean isCacheEnabled(Environment environment) {
        // A null environment throws NullPointerException instead of being reported as disabled.
        Objects.requireNonNull(environment);
        String redisHost = environment.getProperty("spring.data.redis.host");
        return !(redisHost == null || redisHost.isEmpty());
    }
}
