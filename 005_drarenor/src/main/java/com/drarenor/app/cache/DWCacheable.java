package com.drarenor.app.cache;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the cache key of a cached method for DWCacheKeyGenerator: "token" keys by the first
 * argument, {name} takes a registered replacement.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DWCacheable {

    String value() default "";
}
