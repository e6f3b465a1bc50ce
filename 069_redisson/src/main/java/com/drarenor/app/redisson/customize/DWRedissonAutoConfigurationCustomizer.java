/*
 * Adjusts a Redisson Config in two passes. First, for whichever server mode is active, it turns an
 * empty-string password into null, so a blank password counts as no password at all. Second, when
 * the Redisson properties name neither an inline config nor a config file, it applies the thread
 * and pool sizes from DWRedissonConstants to cluster or single-server mode. setRedissonProperties
 * must run before customize, because customize dereferences that field without a null check.
 */
package com.drarenor.app.redisson.customize;

import com.drarenor.app.redisson.constant.DWRedissonConstants;

import org.redisson.config.ClusterServersConfig;
import org.redisson.config.Config;
import org.redisson.spring.starter.RedissonAutoConfigurationCustomizer;
import org.redisson.spring.starter.RedissonProperties;

import java.util.function.Supplier;

public class DWRedissonAutoConfigurationCustomizer implements RedissonAutoConfigurationCustomizer {

    private RedissonProperties redissonProperties;

    @Override
    public void customize(Config config) {

        // Sentinel and cluster modes have their own query methods, while single and replicated
        // modes are probed through isMode. The first matching mode wins.
        if (config.isSentinelConfig()) {
            if ("".equals(config.useSentinelServers().getPassword())) {
                config.useSentinelServers().setPassword(null);
            }
        } else if (config.isClusterConfig()) {
            if ("".equals(config.useClusterServers().getPassword())) {
                config.useClusterServers().setPassword(null);
            }
        } else if (isMode(config::useSingleServer)) {
            if ("".equals(config.useSingleServer().getPassword())) {
                config.useSingleServer().setPassword(null);
            }
        } else if (isMode(config::useReplicatedServers)) {
            if ("".equals(config.useReplicatedServers().getPassword())) {
                config.useReplicatedServers().setPassword(null);
            }
        }

        // 未指定config或file配置时，使用此处默认配置
        if (redissonProperties.getConfig() == null && redissonProperties.getFile() == null) {
            config.setNettyThreads(DWRedissonConstants.nettyThreads);
            config.setThreads(DWRedissonConstants.threads);
            if (config.isClusterConfig()) {
                ((ClusterServersConfig) config.useClusterServers()
                        .setMasterConnectionMinimumIdleSize(DWRedissonConstants.masterConnectionMinimumIdleSize)
                        .setMasterConnectionPoolSize(DWRedissonConstants.masterConnectionPoolSize)
                        .setSlaveConnectionMinimumIdleSize(DWRedissonConstants.slaveConnectionMinimumIdleSize)
                        .setSlaveConnectionPoolSize(DWRedissonConstants.slaveConnectionPoolSize)
                        .setSubscriptionConnectionMinimumIdleSize(DWRedissonConstants.subscriptionConnectionMinimumIdleSize))
                        .setSubscriptionConnectionPoolSize(DWRedissonConstants.subscriptionConnectionPoolSize);
            } else if (isMode(config::useSingleServer)) {
                // Single-server mode has one pool, so it reuses the master sizes: a minimum of 6
                // idle connections and a maximum of 16.
                config.useSingleServer()
                        .setConnectionMinimumIdleSize(DWRedissonConstants.masterConnectionMinimumIdleSize)
                        .setConnectionPoolSize(DWRedissonConstants.masterConnectionPoolSize);
            }
        }

    }

    /**
     * Returns true when the supplier yields a non-null config and false when it throws
     * IllegalStateException. Any other exception propagates to the caller.
     */
    private static boolean isMode(Supplier<?> serversConfig) {
        try {
            return serversConfig.get() != null;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public void setRedissonProperties(RedissonProperties redissonProperties) {
        this.redissonProperties = redissonProperties;
    }
}
