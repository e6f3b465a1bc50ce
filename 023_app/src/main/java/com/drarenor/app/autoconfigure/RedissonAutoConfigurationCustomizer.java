/*
 * Single-method callback that edits a Redisson Config, so lambdas can implement it.
 */
package com.drarenor.app.autoconfigure;

import org.redisson.config.Config;

@FunctionalInterface
public interface RedissonAutoConfigurationCustomizer {
    void customize(Config configuration);
}
