/*
 * Wraps an EAI properties object so that product, host id and host uid follow the app currently in
 * context, while the other settings come from the wrapped source. Most accessors simply forward to
 * source. getHostProd returns DWSourceAppAwareUtils.getCurrentAppId. getHostId and getHostUid read
 * this object's own inherited fields and swap in the current app id when the value equals the
 * stored product. For that reason setHostId and setHostUid write both source and super, while
 * setHostProd writes only super.
 */
package com.drarenor.app.eai.merge;

import com.drarenor.app.eai.DWEAIAttachAppAuthProperties;
import com.drarenor.app.eai.DWEAIProperties;
import com.drarenor.app.merge.DWSourceAppAwareUtils;

import java.util.Objects;

/**
 * EAI configuration properties
 * DWSourceAppAwareEAIProperties
 *
 */
public class DWSourceAppAwareEAIProperties extends DWEAIProperties {

    private DWEAIProperties source;
    /**
     * Cached wrapper, built on the first getAttachAppAuthProperties call and reused afterwards.
     */
    private DWEAIAttachAppAuthProperties sourceAppAwareWEAIAttachAppAuthProperties = null;

    public DWSourceAppAwareEAIProperties(DWEAIProperties source) {
        this.source = source;
    }

    @Override
    public void setRestfulServiceBasePath(String restfulServiceBasePath) {
        this.source.setRestfulServiceBasePath(restfulServiceBasePath);
    }

    @Override
    public void setRestfulServicePathIdentifier(String id) {
        this.source.setRestfulServicePathIdentifier(id);
    }

    @Override
    public String getRestfulServicePath() {
        return this.source.getRestfulServicePath();
    }

    @Override
    public String getRestfulServiceCallbackPath() {
        return this.source.getRestfulServiceCallbackPath();
    }

    @Override
    public String getRestfulServiceSyncProdPath() {
        return this.source.getRestfulServiceSyncProdPath();
    }

    @Override
    public void setHostVer(String hostVer) {
        this.source.setHostVer(hostVer);
    }

    @Override
    public String getHostVer() {
        return this.source.getHostVer();
    }

    @Override
    public String getHostRetryTimes() {
        return this.source.getHostRetryTimes();
    }

    @Override
    public void setHostRetryTimes(String hostRetryTimes) {
        this.source.setHostRetryTimes(hostRetryTimes);
    }

    @Override
    public String getHostRetryInterval() {
        return this.source.getHostRetryInterval();
    }

    @Override
    public void setHostRetryInterval(String hostRetryInterval) {
        this.source.setHostRetryInterval(hostRetryInterval);
    }

    @Override
    public String getHostConcurrence() {
        return this.source.getHostConcurrence();
    }

    @Override
    public void setHostConcurrence(String hostConcurrence) {
        this.source.setHostConcurrence(hostConcurrence);
    }

    @Override
    public void setHostId(String hostId) {
        this.source.setHostId(hostId);
        // The inherited copy is the one getHostId compares against the stored product, so it is
        // written alongside the source.
        super.setHostId(hostId);
    }

    @Override
    public void setHostUid(String hostUid) {
        this.source.setHostUid(hostUid);
        // Same dual write as setHostId; the inherited copy feeds the comparison in getHostUid.
        super.setHostUid(hostUid);
    }

    @Override
    public void setHostProd(String hostProd) {
        // Stored only in the inherited field, where it acts as the marker that getHostId and
        // getHostUid compare against; the source's product is left untouched.
        super.setHostProd(hostProd);
    }

    @Override
    public String getHostIp() {
        return this.source.getHostIp();
    }

    @Override
    public void setHostIp(String hostIp) {
        this.source.setHostIp(hostIp);
    }

    @Override
    public String getServerUrl() {
        return this.source.getServerUrl();
    }

    @Override
    public void setServerUrl(String serverUrl) {
        this.source.setServerUrl(serverUrl);
    }

    @Override
    public String getServerRegisterServicePath() {
        return this.source.getServerRegisterServicePath();
    }

    @Override
    public void setServerRegisterServicePath(String serverRegisterServicePath) {
        this.source.setServerRegisterServicePath(serverRegisterServicePath);
    }

    @Override
    public boolean isStandardHostProduct() { return this.source.isStandardHostProduct(); }

    @Override
    public void setStandardHostProduct(boolean standardHostProduct) {this.source.setStandardHostProduct(standardHostProduct); }

    @Override
    public DWEAIAttachAppAuthProperties getAttachAppAuthProperties() {
        if(this.sourceAppAwareWEAIAttachAppAuthProperties == null){
            // Wraps the attach-app-auth properties of the inherited state, not of source, so the
            // wrapper's getAppToken follows the current app.
            this.sourceAppAwareWEAIAttachAppAuthProperties = new DWSourceAppAwareEAIAttachAppAuthProperties(super.getAttachAppAuthProperties());
        }
        return this.sourceAppAwareWEAIAttachAppAuthProperties;
    }

    @Override
    public void setRedisKeyExpireTime(long redisKeyExpireTime) {
        this.source.setRedisKeyExpireTime(redisKeyExpireTime);
    }

    @Override
    public long getRedisKeyExpireTime() {
        return this.source.getRedisKeyExpireTime();
    }

    @Override
    public void setFasyncTaskExecutorServiceThreads(int fasyncTaskExecutorServiceThreads) {
        this.source.setFasyncTaskExecutorServiceThreads(fasyncTaskExecutorServiceThreads);
    }

    @Override
    public int getFasyncTaskExecutorServiceThreads() {
        return this.source.getFasyncTaskExecutorServiceThreads();
    }

    @Override
    public void setFasyncTaskExecutorServiceThreadNamePrefix(String fasyncTaskExecutorServiceThreadNamePrefix) {
        this.source.setFasyncTaskExecutorServiceThreadNamePrefix(fasyncTaskExecutorServiceThreadNamePrefix);
    }

    @Override
    public String getFasyncTaskExecutorServiceThreadNamePrefix() {
        return this.source.getFasyncTaskExecutorServiceThreadNamePrefix();
    }

    @Override
    public void setFasyncTaskPoolEnable(boolean fasyncTaskPoolEnable) {
        this.source.setFasyncTaskPoolEnable(fasyncTaskPoolEnable);

    }

    @Override
    public boolean getFasyncTaskPoolEnable() {
        return this.source.getFasyncTaskPoolEnable();
    }

    @Override
    public String getHostId() {
        // Example: with stored hostId P and stored hostProd P, the result is the current app id,
        // say A; with stored hostId X it stays X. Two nulls also count as equal and yield the
        // current app id.
        if (Objects.equals(super.getHostId(), super.getHostProd())) {
            // This calls the overriding getHostProd, so it returns the current app id rather than
            // the stored product.
            return this.getHostProd();
        }
        return super.getHostId();
    }

    @Override
    public String getHostUid() {
        if (Objects.equals(super.getHostUid(), super.getHostProd())) {
            // Same substitution rule as getHostId, applied to the uid.
            return this.getHostProd();
        }
        return super.getHostUid();
    }

    @Override
    public String getHostProd() {
        // Ignores any value given to setHostProd, since the stored one is read only through super.
        return DWSourceAppAwareUtils.getCurrentAppId();
    }
}
