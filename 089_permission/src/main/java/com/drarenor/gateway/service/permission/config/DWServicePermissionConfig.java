/*
 * Plain settings holder for service-permission checks, injected into the security filter under the
 * qualifier dw-service-permission-config. Each field has a getter and a setter with no validation.
 * Booleans without an explicit default start false. Of these settings, the filter reads only
 * openTrustChain.
 */
package com.drarenor.gateway.service.permission.config;

import com.drarenor.gateway.service.permission.metadata.DWDeductCountMode;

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

    /**
     * Application identifier; it has no default, so it stays null until set.
     */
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

    /**
     * Turning this off makes the filter ignore any incoming security-token header, so every
     * request starts with an empty context.
     */
    public void setOpenTrustChain(boolean openTrustChain) {
        this.openTrustChain = openTrustChain;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * 是否验证用户的服务权限; 否则依设定只验证租户的服务权限
     * */
    private boolean validUserPermission;

    /**
     * Tenant-level counterpart of validUserPermission; both start false.
     */
    private boolean validTenantPermission;

    /**
     * App token held as configuration, separate from the per-request app token kept in the
     * security context.
     */
    private String appToken;

    /**
     * RAM/IAM 授权服务与 CAC 的地址
     * */
    private String ramHostUrl;

    /**
     * CAC service host, paired with ramHostUrl above; both start null.
     */
    private String cacHostUrl;

    /**
     * 订阅 API: 是否验证其服务权限、授权模式、预设的次数扣减方式
     * */
    private boolean apiAuthorizationEnabled;

    /**
     * Free-form string with no default or checking; whatever is set is returned as is.
     */
    private String authorizationMode;

    /**
     * Unlike the other subscription settings, this one starts non-null, as AUTO.
     */
    private DWDeductCountMode defaultDeductCountMode = DWDeductCountMode.AUTO;

    public boolean isValidUserPermission() {
        return validUserPermission;
    }

    public void setValidUserPermission(boolean validUserPermission) {
        this.validUserPermission = validUserPermission;
    }

    public boolean isValidTenantPermission() {
        return validTenantPermission;
    }

    public void setValidTenantPermission(boolean validTenantPermission) {
        this.validTenantPermission = validTenantPermission;
    }

    public String getAppToken() {
        return appToken;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public String getRamHostUrl() {
        return ramHostUrl;
    }

    public void setRamHostUrl(String ramHostUrl) {
        this.ramHostUrl = ramHostUrl;
    }

    public String getCacHostUrl() {
        return cacHostUrl;
    }

    public void setCacHostUrl(String cacHostUrl) {
        this.cacHostUrl = cacHostUrl;
    }

    public boolean isApiAuthorizationEnabled() {
        return apiAuthorizationEnabled;
    }

    public void setApiAuthorizationEnabled(boolean apiAuthorizationEnabled) {
        this.apiAuthorizationEnabled = apiAuthorizationEnabled;
    }

    public String getAuthorizationMode() {
        return authorizationMode;
    }

    public void setAuthorizationMode(String authorizationMode) {
        this.authorizationMode = authorizationMode;
    }

    public DWDeductCountMode getDefaultDeductCountMode() {
        return defaultDeductCountMode;
    }

    public void setDefaultDeductCountMode(DWDeductCountMode defaultDeductCountMode) {
        this.defaultDeductCountMode = defaultDeductCountMode;
    }
}
