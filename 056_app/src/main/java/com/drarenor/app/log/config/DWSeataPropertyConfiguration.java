/*
 * Publishes Seata settings from the application properties as JVM system properties and exposes a
 * few Seata options to callers. A static initializer runs once, when the class is first
 * initialized, and copies every "seata."-prefixed key into the system properties. An optional map
 * constructor adds further entries the same way. The application id and transaction service group
 * getters fall back to those system properties, so the values must be published before a getter's
 * first call for the fallback to see them. The proxy-related options are plain fields with
 * defaults.
 */
package com.drarenor.app.log.config;

import com.drarenor.app.common.DWApplicationConfigUtils;

import java.util.Map;
import java.util.Objects;
import java.util.Properties;

public class DWSeataPropertyConfiguration {

    //seata相关的配置参数前缀
    private static final String SEATA_PREFIX = "seata.";
    private static final String SEATA_SERVICE_PREFIX = "seata.service.";
    private static final String SEATA_CLIENT_PREFIX = "seata.client.";
    private static final String SEATA_CONFIG_PREFIX = "seata.config.";
    private static final String SEATA_REGISTRY_PREFIX = "seata.registry.";
    private static final String SEATA_applicationId = "seata.application-id";
    private static final String SEATA_txServiceGroup = "seata.tx-service-group";

    private static String vgroupMapping;

    static {
        Properties properties = DWApplicationConfigUtils.getProperties();
        // With no application properties nothing is published, and the getters return null unless
        // they are set explicitly.
        if (properties != null) {
            for (String key : properties.stringPropertyNames()) {
                if (key.startsWith(SEATA_PREFIX)) {
                    // Keys under the client, registry, config or service prefixes are published
                    // twice: once with "seata." removed and once under the full key, e.g.
                    // seata.client.rm.lock gives both client.rm.lock and seata.client.rm.lock.
                    if (key.startsWith(SEATA_CLIENT_PREFIX)
                            || key.startsWith(SEATA_REGISTRY_PREFIX)
                            || key.startsWith(SEATA_CONFIG_PREFIX)) {
                        System.setProperty(key.substring(SEATA_PREFIX.length()), properties.getProperty(key));
                    } else if (key.startsWith(SEATA_SERVICE_PREFIX)) {
                        System.setProperty(key.substring(SEATA_PREFIX.length()), properties.getProperty(key));
                    }
                    // Every "seata." key is also set under its full name, including keys such as
                    // seata.application-id that match no sub-prefix, and the getters below read
                    // these full names.
                    System.setProperty(key, properties.getProperty(key));
                }
            }
        }
    }

    public DWSeataPropertyConfiguration() {
    }

    /**
     * Writes each map entry into the JVM-wide system properties, so other instances and any other
     * reader in the same JVM see them too; a null or empty map changes nothing.
     */
    public DWSeataPropertyConfiguration(Map<String, Object> extendConfig) {
        if (extendConfig == null || extendConfig.size() <= 0)
            return;

        // Each value is published in its string form, so numeric or boolean values are accepted
        // as well as strings.
        extendConfig.entrySet().stream()
                .filter(Objects::nonNull)
                .forEach(x -> System.setProperty(x.getKey(), Objects.toString(x.getValue(), null)));
    }

    private String applicationId;

    /**
     * Reads seata.application-id from the system properties only while the field is null, then
     * caches it. Once cached, later changes to the system property are not seen, while setting
     * null restores the fallback.
     */
    public String getApplicationId() {
        if (this.applicationId == null) {
            this.applicationId = System.getProperty(SEATA_applicationId);
        }
        return applicationId;
    }

    /**
     * Returns this so setters can be chained, e.g. new
     * DWSeataPropertyConfiguration().setApplicationId(a).setTxServiceGroup(g).
     */
    public DWSeataPropertyConfiguration setApplicationId(String applicationId) {
        this.applicationId = applicationId;
        return this;
    }

    private String txServiceGroup;

    /**
     * Uses the same lazy, cached fallback as getApplicationId, reading seata.tx-service-group.
     */
    public String getTxServiceGroup() {
        if (this.txServiceGroup == null) {
            this.txServiceGroup = System.getProperty(SEATA_txServiceGroup);
        }
        return txServiceGroup;
    }

    public DWSeataPropertyConfiguration setTxServiceGroup(String txServiceGroup) {
        this.txServiceGroup = txServiceGroup;
        return this;
    }

    /**
     * By default, automatic data source proxying is on, in "AT" mode, without JDK proxies and with
     * no exclusions.
     */
    private boolean enableAutoDataSourceProxy = true;
    private String dataSourceProxyMode = "AT";
    private boolean useJdkProxy = false;

    private String[] excludesForAutoProxying = new String[0];

    public boolean isEnableAutoDataSourceProxy() {
        return enableAutoDataSourceProxy;
    }

    public void setEnableAutoDataSourceProxy(boolean enableAutoDataSourceProxy) {
        this.enableAutoDataSourceProxy = enableAutoDataSourceProxy;
    }

    public String getDataSourceProxyMode() {
        return dataSourceProxyMode;
    }

    public void setDataSourceProxyMode(String dataSourceProxyMode) {
        this.dataSourceProxyMode = dataSourceProxyMode;
    }

    public boolean isUseJdkProxy() {
        return useJdkProxy;
    }

    public void setUseJdkProxy(boolean useJdkProxy) {
        this.useJdkProxy = useJdkProxy;
    }

    public String[] getExcludesForAutoProxying() {
        return excludesForAutoProxying;
    }

    /**
     * Stores the given array itself, so changes the caller makes to it afterwards show through
     * getExcludesForAutoProxying.
     */
    public void setExcludesForAutoProxying(String[] excludesForAutoProxying) {
        this.excludesForAutoProxying = excludesForAutoProxying;
    }
}
