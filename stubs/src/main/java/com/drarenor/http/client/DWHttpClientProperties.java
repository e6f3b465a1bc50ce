// Stand-in for the maker's DW HTTP client library (com.drarenor.http): the client's settings, also
// published statically for code outside Spring.
package com.drarenor.http.client;

import java.util.Collections;
import java.util.Set;

import org.apache.http.conn.ConnectionKeepAliveStrategy;

public class DWHttpClientProperties {

    private static volatile DWHttpClientProperties properties;

    private int maxTotal = 20;
    private int defaultMaxPerRoute = 10;
    private int validateAfterInactivity = 2000;
    private int connectionRequestTimeout = -1;
    private int connectTimeout = -1;
    private int socketTimeout = -1;
    private String appId;
    private String iamUrl;
    private String iamApToken = "";
    private String iamApSecret = "";
    private String tokenMode = "IAM";
    private ConnectionKeepAliveStrategy connectionKeepAliveStrategy;
    private boolean evictExpiredConnections;
    private Long evictIdleConnectionsMaxIdleTime;
    private final AttachAppAuthInfoProperties attachAppAuthInfoProperties = new AttachAppAuthInfoProperties();

    public static DWHttpClientProperties getProperties() {
        return properties;
    }

    public static void setProperties(DWHttpClientProperties properties) {
        DWHttpClientProperties.properties = properties;
    }

    public int getMaxTotal() { return maxTotal; }
    public void setMaxTotal(int maxTotal) { this.maxTotal = maxTotal; }
    public int getDefaultMaxPerRoute() { return defaultMaxPerRoute; }
    public void setDefaultMaxPerRoute(int defaultMaxPerRoute) { this.defaultMaxPerRoute = defaultMaxPerRoute; }
    public int getValidateAfterInactivity() { return validateAfterInactivity; }
    public void setValidateAfterInactivity(int validateAfterInactivity) { this.validateAfterInactivity = validateAfterInactivity; }
    public int getConnectionRequestTimeout() { return connectionRequestTimeout; }
    public void setConnectionRequestTimeout(int connectionRequestTimeout) { this.connectionRequestTimeout = connectionRequestTimeout; }
    public int getConnectTimeout() { return connectTimeout; }
    public void setConnectTimeout(int connectTimeout) { this.connectTimeout = connectTimeout; }
    public int getSocketTimeout() { return socketTimeout; }
    public void setSocketTimeout(int socketTimeout) { this.socketTimeout = socketTimeout; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getIamUrl() { return iamUrl; }
    public void setIamUrl(String iamUrl) { this.iamUrl = iamUrl; }
    public String getIamApToken() { return iamApToken; }
    public void setIamApToken(String iamApToken) { this.iamApToken = iamApToken; }
    public String getIamApSecret() { return iamApSecret; }
    public void setIamApSecret(String iamApSecret) { this.iamApSecret = iamApSecret; }
    public String getTokenMode() { return tokenMode; }
    public void setTokenMode(String tokenMode) { this.tokenMode = tokenMode; }
    public ConnectionKeepAliveStrategy getConnectionKeepAliveStrategy() { return connectionKeepAliveStrategy; }
    public void setConnectionKeepAliveStrategy(ConnectionKeepAliveStrategy strategy) { this.connectionKeepAliveStrategy = strategy; }
    public boolean isEvictExpiredConnections() { return evictExpiredConnections; }
    public void setEvictExpiredConnections(boolean evictExpiredConnections) { this.evictExpiredConnections = evictExpiredConnections; }
    public Long getEvictIdleConnectionsMaxIdleTime() { return evictIdleConnectionsMaxIdleTime; }
    public void setEvictIdleConnectionsMaxIdleTime(Long maxIdleTime) { this.evictIdleConnectionsMaxIdleTime = maxIdleTime; }
    public AttachAppAuthInfoProperties getAttachAppAuthInfoProperties() { return attachAppAuthInfoProperties; }

    /**
     * Whether DWHttpClient adds this app's auth headers to calls that lack them, and the app ids
     * whose hosts never get them.
     */
    public static class AttachAppAuthInfoProperties {
        private boolean enabled;
        private Set<String> excludeAppIdSet = Collections.emptySet();

        public boolean isEnabled() { return enabled; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }
        public Set<String> getExcludeAppIdSet() { return excludeAppIdSet; }
        public void setExcludeAppIdSet(Set<String> excludeAppIdSet) { this.excludeAppIdSet = excludeAppIdSet; }
    }
}
