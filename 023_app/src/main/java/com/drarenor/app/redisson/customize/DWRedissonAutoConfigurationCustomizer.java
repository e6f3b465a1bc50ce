/*
 * Adjusts a Redisson Config in two steps: it turns an empty-string password into null for the
 * active server mode, then applies thread counts and pool sizes from DWRedissonConstants only when
 * RedissonProperties has neither an inline config nor a file. setRedissonProperties must be called
 * before customize, or customize throws a NullPointerException on the second step.
 */
package com.drarenor.app.redisson.customize;

import com.drarenor.app.autoconfigure.RedissonAutoConfigurationCustomizer;
import com.drarenor.app.autoconfigure.RedissonProperties;
import com.drarenor.app.redisson.constant.DWRedissonConstants;

import org.redisson.config.ClusterServersConfig;
import org.redisson.config.Config;

import java.util.function.Supplier;

public class DWRedissonAutoConfigurationCustomizer implements RedissonAutoConfigurationCustomizer {

    /**
     * Set only through the setter; nothing checks it for null.
     */
    private RedissonProperties redissonProperties;

    @Override
    public void customize(Config config) {


        // 空密码视为未设置密码
        if (config.isSentinelConfig()) {
            // Sentinel, cluster and single-server modes are checked via the is-methods; the last
            // branch handles replicated mode, and master/slave mode (which refuses it) is skipped.
            if ("".equals(config.useSentinelServers().getPassword())) {
                config.useSentinelServers().setPassword(null);
            }
        } else if (config.isClusterConfig()) {
            if ("".equals(config.useClusterServers().getPassword())) {
                config.useClusterServers().setPassword(null);
            }
        } else if (config.isSingleConfig()) {
            if ("".equals(config.useSingleServer().getPassword())) {
                config.useSingleServer().setPassword(null);
            }
        } else if (isMode(config::useReplicatedServers)) {
            if ("".equals(config.useReplicatedServers().getPassword())) {
                config.useReplicatedServers().setPassword(null);
            }
        }

        // 如果客户未配置进行初始化
        if (redissonProperties.getConfig() == null && redissonProperties.getFile() == null) {
            config.setNettyThreads(DWRedissonConstants.nettyThreads);
            config.setThreads(DWRedissonConstants.threads);

            // Cluster mode gets separate master, slave and subscription pool sizes.
            if (config.isClusterConfig()) {
                config.useClusterServers()
                        .setMasterConnectionMinimumIdleSize(DWRedissonConstants.masterConnectionMinimumIdleSize)
                        .setMasterConnectionPoolSize(DWRedissonConstants.masterConnectionPoolSize)
                        .setSlaveConnectionMinimumIdleSize(DWRedissonConstants.slaveConnectionMinimumIdleSize)
                        .setSlaveConnectionPoolSize(DWRedissonConstants.slaveConnectionPoolSize)
                        .setSubscriptionConnectionMinimumIdleSize(DWRedissonConstants.subscriptionConnectionMinimumIdleSize)
                        .setSubscriptionConnectionPoolSize(DWRedissonConstants.subscriptionConnectionPoolSize);

            } else {
                // Single-server mode reuses the master sizes for its one pool; sentinel and
                // replicated modes get only the thread counts set above.
                if (config.isSingleConfig()) {
                    config.useSingleServer()
                            .setConnectionMinimumIdleSize(DWRedissonConstants.masterConnectionMinimumIdleSize)
                            .setConnectionPoolSize(DWRedissonConstants.masterConnectionPoolSize);
                }
            }

        }

    }

    /**
     * Returns true when the supplier yields non-null and false when it throws
     * IllegalStateException; any other exception propagates to customize.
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
