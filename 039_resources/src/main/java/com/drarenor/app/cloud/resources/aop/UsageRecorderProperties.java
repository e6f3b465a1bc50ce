/*
 * Holds the settings for usage recording: an app id, two EAI endpoint paths, include and exclude
 * URL pattern sets, and several flags. isEAIEndPoint and isEAICallbackEndPoint compare a URL with
 * a configured path, ignoring case. isInclude and isExclude test a URL against their pattern set
 * through ExcludePatternHelper.getMatchingPattern and count any non-null result as a match. A null
 * URL never matches, and an unset path never matches either.
 */
package com.drarenor.app.cloud.resources.aop;

import com.drarenor.app.cloud.resources.util.ExcludePatternHelper;

import java.util.HashSet;
import java.util.Set;

public class UsageRecorderProperties {
    private String appId;
    private String eaiEndPointPath;
    private String eaiCallbackEndPointPath;

    /**
     * Both sets start empty so the matching loops work without configuration, but passing null to
     * a setter would make those loops throw.
     */
    private Set<String> excludeSet = new HashSet<>();
    private Set<String> includeSet = new HashSet<>();

    private boolean logProcess;

    /**
     * Anonymous APIs are not excluded unless this is set to true.
     */
    private boolean excludeAnonymousAPI = false;

    private boolean appIdFromParams;
    private int appIdIndex;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEaiEndPointPath() {
        return eaiEndPointPath;
    }

    public void setEaiEndPointPath(String eaiEndPointPath) {
        this.eaiEndPointPath = eaiEndPointPath;
    }

    public String getEaiCallbackEndPointPath() {
        return eaiCallbackEndPointPath;
    }

    public void setEaiCallbackEndPointPath(String eaiCallbackEndPointPath) {
        this.eaiCallbackEndPointPath = eaiCallbackEndPointPath;
    }

    public boolean isExcludeAnonymousAPI() {
        return excludeAnonymousAPI;
    }

    public void setExcludeAnonymousAPI(boolean excludeAnonymousAPI) {
        this.excludeAnonymousAPI = excludeAnonymousAPI;
    }

    public Set<String> getExcludeSet() {
        return excludeSet;
    }

    public void setExcludeSet(Set<String> excludeSet) {
        this.excludeSet = excludeSet;
    }

    public Set<String> getIncludeSet() {
        return includeSet;
    }

    public void setIncludeSet(Set<String> includeSet) {
        this.includeSet = includeSet;
    }

    public boolean isLogProcess() {
        return logProcess;
    }

    public void setLogProcess(boolean logProcess) {
        this.logProcess = logProcess;
    }

    public boolean isEAIEndPoint(String requestUrl){
        // Checking both sides for null makes a missing URL or unconfigured path return false
        // instead of throwing.
        if(requestUrl != null && this.eaiEndPointPath != null) {
            return this.eaiEndPointPath.equalsIgnoreCase(requestUrl);
        }
        return false;
    }

    public boolean isEAICallbackEndPoint(String requestUrl){
        if(requestUrl != null && this.eaiCallbackEndPointPath != null) {
            return this.eaiCallbackEndPointPath.equalsIgnoreCase(requestUrl);
        }
        return false;
    }

    public boolean isExclude(String requestUrl){
        boolean isMatch = false;
        if(requestUrl != null){
            // Stops at the first pattern the helper matches; HashSet order is unspecified, but
            // only the yes or no result is used.
            for (String pattern : this.excludeSet) {
                String keyValue = ExcludePatternHelper.getMatchingPattern(pattern, requestUrl);
                if (keyValue != null) {
                    isMatch = true;
                    break;
                }
            }
        }
        return isMatch;
    }

    public boolean isInclude(String requestUrl){
        boolean isMatch = false;
        if(requestUrl != null){
            // An empty include set counts every non-null URL as included, while an empty exclude
            // set excludes nothing.
            if (this.includeSet.size() == 0){
                return true;
            }
            for (String pattern : this.includeSet) {
                String keyValue = ExcludePatternHelper.getMatchingPattern(pattern, requestUrl);
                if (keyValue != null) {
                    isMatch = true;
                    break;
                }
            }
        }
        // A null URL returns false here even when the include set is empty.
        return isMatch;
    }

    public boolean isAppIdFromParams() {
        return appIdFromParams;
    }

    public void setAppIdFromParams(boolean appIdFromParams) {
        this.appIdFromParams = appIdFromParams;
    }

    public int getAppIdIndex() {
        return appIdIndex;
    }

    public void setAppIdIndex(int appIdIndex) {
        this.appIdIndex = appIdIndex;
    }
}
