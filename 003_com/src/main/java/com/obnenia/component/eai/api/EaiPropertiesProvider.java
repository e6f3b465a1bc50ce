package com.obnenia.component.eai.api;

/**
 * parameter/environment config provider
 * it would be convert into implemented bean of spring context
 */
public interface EaiPropertiesProvider {
    /**
     *
     * @return prod
     */
    String getHostProd();
    /**
     *
     * @return ver
     */
    String getHostVer();
    /**
     *
     * @return ip
     */
    String getHostIp();
    /**
     *
     * @return id
     */
    String getHostId();
    /**
     *
     * @return EAI server url
     */
    String getServerUrl();

    /**
     * Flag telling whether the host is a standard product; nothing in the shown request code reads
     * it.
     */
    boolean isStandardHostProduct();
}
