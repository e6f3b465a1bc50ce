// Stand-in for the maker's DMC SDK (com.drarenor.dmc.sdk): the process-wide DMC settings.
package com.drarenor.dmc.sdk.config;

public final class ServerSetting {

    private static volatile String serviceUrl;
    private static volatile String appToken;
    private static volatile String appSecret;
    private static volatile String identityName;
    private static volatile String identityPwd;
    private static volatile String identityAdminName;
    private static volatile String identityAdminPwd;
    private static volatile String bucketName;

    private ServerSetting() {
    }

    /** Checks that the settings a DMC call needs are there. */
    public static void initialize() {
        if (serviceUrl == null || serviceUrl.trim().isEmpty() || bucketName == null || bucketName.trim().isEmpty()) {
            throw new IllegalStateException("DMC serviceUrl and bucketName must be set");
        }
    }

    public static String getServiceUrl() { return serviceUrl; }
    public static void setServiceUrl(String value) { serviceUrl = value; }
    public static String getAppToken() { return appToken; }
    public static void setAppToken(String value) { appToken = value; }
    public static String getAppSecret() { return appSecret; }
    public static void setAppSecret(String value) { appSecret = value; }
    public static String getIdentityName() { return identityName; }
    public static void setIdentityName(String value) { identityName = value; }
    public static String getIdentityPwd() { return identityPwd; }
    public static void setIdentityPwd(String value) { identityPwd = value; }
    public static String getIdentityAdminName() { return identityAdminName; }
    public static void setIdentityAdminName(String value) { identityAdminName = value; }
    public static String getIdentityAdminPwd() { return identityAdminPwd; }
    public static void setIdentityAdminPwd(String value) { identityAdminPwd = value; }
    public static String getBucketName() { return bucketName; }
    public static void setBucketName(String value) { bucketName = value; }
}
