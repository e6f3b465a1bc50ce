package com.drarenor.gateway.service.permission.config;

public class DWServicePermissionConfig {

    /**
     * 默认配置项</br>
     * 是否验证应用的服务权限
     * */
    public static final boolean DEFAULT_VALID_SERVICE_PERMISSION = false;

    /**
     * 默认配置项</br>
     * 是否开启信任链
     * */
    public static final boolean DEFAULT_OPEN_TRUST_CHAIN = true;

    /**
     * 是否开启验证应用是否有调用该服务权限
     * */
    private boolean validServicePermission = DEFAULT_VALID_SERVICE_PERMISSION;

    /**
     * 是否开启信任链
     * */
    private boolean openTrustChain = DEFAULT_OPEN_TRUST_CHAIN;

    private String appId;

    public boolean isValidServicePermission() {
        return validServicePermission;
    }

    public void setValidServicePermission(boolean validServicePermission) {
        this.validServicePermission = validServicePermission;
    }

    public boolean isOpenTrustChain() {
        return openTrustChain;
    }

    public void setOpenTrustChain(boolean openTrustChain) {
        this.openTrustChain = openTrustChain;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
