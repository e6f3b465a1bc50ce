/*
 * Mutable static defaults for Redisson thread counts and connection pool sizes, which the
 * auto-configuration customizer applies when no explicit configuration is given.
 */
package com.drarenor.app.redisson.constant;

public class DWRedissonConstants {
    public static int threads = 16;
    public static int nettyThreads = 2;
    public static int masterConnectionPoolSize = 16;
    public static int masterConnectionMinimumIdleSize = 6;
    public static int slaveConnectionPoolSize = 16;
    public static int slaveConnectionMinimumIdleSize = 7;
    public static int subscriptionConnectionPoolSize = 12;
    public static int subscriptionConnectionMinimumIdleSize = 1;


}
