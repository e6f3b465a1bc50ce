/*
 * Supplies app credentials, callback id and exclusion check for EAI requests.
 */
package com.obnenia.component.eai.api;

public interface EaiAttachAppAuthPropertiesProvider {
    String getAppToken();
    String getAppSecret();
    String getCallbackId();
    boolean isExclude(String astId);
}
