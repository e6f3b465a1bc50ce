// Stand-in for the maker's DW HTTP client library (com.drarenor.http): switches of the retry rules.
package com.drarenor.http.client;

public class DWHttpRetryProperties {

    private boolean eaiAPIDefaultConfigEnabled = true;
    private boolean generalAPIDefaultConfigEnabled;
    private boolean userConfigCheckIdempotence;
    private boolean forceToRetryNoHttpResponseException = true;
    private boolean forceToRetryUnknownHostException = true;

    public boolean isEaiAPIDefaultConfigEnabled() { return eaiAPIDefaultConfigEnabled; }
    public void setEaiAPIDefaultConfigEnabled(boolean enabled) { this.eaiAPIDefaultConfigEnabled = enabled; }
    public boolean isGeneralAPIDefaultConfigEnabled() { return generalAPIDefaultConfigEnabled; }
    public void setGeneralAPIDefaultConfigEnabled(boolean enabled) { this.generalAPIDefaultConfigEnabled = enabled; }
    public boolean isUserConfigCheckIdempotence() { return userConfigCheckIdempotence; }
    public void setUserConfigCheckIdempotence(boolean check) { this.userConfigCheckIdempotence = check; }
    public boolean isForceToRetryNoHttpResponseException() { return forceToRetryNoHttpResponseException; }
    public void setForceToRetryNoHttpResponseException(boolean force) { this.forceToRetryNoHttpResponseException = force; }
    public boolean isForceToRetryUnknownHostException() { return forceToRetryUnknownHostException; }
    public void setForceToRetryUnknownHostException(boolean force) { this.forceToRetryUnknownHostException = force; }
}
