package com.obnenia.component.eai.api;

/**
 * parameter/environment config provider
 * it would be convert into implemented bean of spring context
 */
public interface ConfigProvider {

    /**
     * config target eai version
     * @return
     */
    String getEaiHostVer();

    /**
     * config lmc url
     * @return
     */
    String getLmcUrl();

    /**
     * config iam-api needed app token
     */
    String getIamApToken();
}
