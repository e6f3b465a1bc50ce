// Stand-in for the maker's DW HTTP client library (com.drarenor.http): supplies the retry rule for calls to an app.
package com.drarenor.http.client.config;

public interface DWHttpRetryConfigProvider {

    /**
     * @param appId  the app served at the called host, or null when unknown
     * @param eaiApi whether the call is an EAI API call
     * @return the rule, or null for no retries
     */
    DWHttpRetryConfig getRetryConfig(String appId, boolean eaiApi);
}
