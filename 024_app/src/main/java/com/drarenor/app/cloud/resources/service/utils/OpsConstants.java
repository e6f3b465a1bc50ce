package com.drarenor.app.cloud.resources.service.utils;

/**
 * ops 常量
 */
public final class OpsConstants {

    /**
     * ops url 地址配置key
     */
    public static final String OPS_URL_CONFIG_KEY = "opsUrl";

    /**
     * opsDev url 地址配置key
     */
    public static final String OPS_DEV_URL_CONFIG_KEY = "opsDevUrl";

    /**
     * 认证盐值 header name
     */
    public static final String AUTH_SALT_HEADER_NAME = "ops-auth-salt";


    /**
     * 认证token header name
     */
    public static final String AUTH_TOKEN_HEADER_NAME = "ops-auth-token";

    /**
     * ops获取token接口地址
     */
    public static final String AUTH_TOKEN_PATH = "/api/v1/auth/token";

}
