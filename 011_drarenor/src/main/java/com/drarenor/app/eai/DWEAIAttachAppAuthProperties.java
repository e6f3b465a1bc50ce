/*
 * Holds the settings that decide whether a given app id is excluded, plus a token, a secret and
 * the property key names for them. isExclude combines the enabled flag, the callback flag and the
 * excluded-id set into one answer.
 */
package com.drarenor.app.eai;

import java.util.HashSet;
import java.util.Set;

public class DWEAIAttachAppAuthProperties {
	public final static String PROPERTY_IAM_AP_TOKEN = "iamApToken";
	public final static String PROPERTY_IAM_AP_SECRET = "iamApSecret";
	public final static String CALL_BACK_ID = "@call-back-no-prod@";

	private boolean enabled = false;
	private boolean excludeCallback = false;
	/**
	 * isExclude calls contains on this set once enabled, so whatever is passed to the setter must
	 * be non-null.
	 */
	private Set<String> excludeProdSet = new HashSet<String>();
	private String appSecret = "";
	private String appToken = "";

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isExcludeCallback() {
		return excludeCallback;
	}

	public void setExcludeCallback(boolean excludeCallback) {
		this.excludeCallback = excludeCallback;
	}

	public Set<String> getExcludeProdSet() {
		return excludeProdSet;
	}

	public void setExcludeProdSet(Set<String> excludeProdSet) {
		this.excludeProdSet = excludeProdSet;
	}

	public String getAppSecret() {
		return appSecret;
	}

	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}

	public String getAppToken() {
		return appToken;
	}

	public void setAppToken(String appToken) {
		this.appToken = appToken;
	}

    public boolean isExclude(String appId) {
        if(!this.enabled) { return true; }
        if(CALL_BACK_ID.equalsIgnoreCase(appId) && this.isExcludeCallback()) {
            return true;
        }
        if(appId == null) {
            return false;
        }
        return this.excludeProdSet.contains(appId);
    }
}
