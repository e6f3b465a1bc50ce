/*
 * Wraps another attach-app-auth properties object and forwards each overridden getter and setter
 * to it. The one exception is getAppToken, which returns the current app's token from
 * DWSourceAppAwareUtils.
 */
package com.drarenor.app.eai.merge;

import com.drarenor.app.eai.DWEAIAttachAppAuthProperties;
import com.drarenor.app.merge.DWSourceAppAwareUtils;

import java.util.Set;

/**
 * eai.attach-app-auth configuration properties
 * DWSourceAppAwareEAIAttachAppAuthProperties
 *
 */
public class DWSourceAppAwareEAIAttachAppAuthProperties extends DWEAIAttachAppAuthProperties {

    /**
     * The wrapped object holds all state read and written by these overrides; this instance's
     * inherited fields are not used by them.
     */
    private DWEAIAttachAppAuthProperties source;

    public DWSourceAppAwareEAIAttachAppAuthProperties(DWEAIAttachAppAuthProperties source) {
        this.source = source;
    }

    @Override
    public boolean isEnabled() {
        return this.source.isEnabled();
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.source.setEnabled(enabled);
    }

    @Override
    public boolean isExcludeCallback() {
        return source.isExcludeCallback();
    }

    @Override
    public void setExcludeCallback(boolean excludeCallback) {
        source.setExcludeCallback(excludeCallback);
    }

    @Override
    public Set<String> getExcludeProdSet() {
        return this.source.getExcludeProdSet();
    }

    @Override
    public void setExcludeProdSet(Set<String> excludeProdSet) {
        this.source.setExcludeProdSet(excludeProdSet);
    }

    @Override
    public String getAppSecret() {
        return this.source.getAppSecret();
    }

    @Override
    public void setAppSecret(String appSecret) {
        this.source.setAppSecret(appSecret);
    }

    @Override
    public String getAppToken() {
        // The token is resolved on every call from the current app context, so a value given to
        // setAppToken is stored in the source but never returned here.
        return DWSourceAppAwareUtils.getCurrentAppToken();
    }

    @Override
    public void setAppToken(String appToken) {
        this.source.setAppToken(appToken);
    }

    @Override
    public boolean isExclude(String appId) {
        return source.isExclude(appId);
    }

}
