package com.obnenia.component.eai.api;

/**
 * Configuration read by DWEAI, looked up from Spring under BEAN_NAME. getServerUrl is the base URL
 * that "/CROSS/RESTful" is appended to, and getAppToken and getAppSecret feed the app auth headers
 * unless isExclude(prod) returns true for the target product.
 */
public interface EaiConfigProvider {
    String BEAN_NAME = "eaiConfigProvider";

    /**
     * 服務版號
     * @return 服務版號
     */
    String getEaiHostVer();

    /**
     * LMC 服務 URL
     *
     * @return LMC 服務 URL
     */
    String getLmcUrl();

    /**
     * 取得 iamApToken
     * @return iamApToken
     */
    String getIamApToken();

    /**
     * 取得 HEADER_IAM_API_APP_TOKEN
     * @return app token
     */
    String getAppToken();

    /**
     * 取得 HEADER_IAM_API_APP_SECRET
     * @return app secret
     */
    String getAppSecret();

    /**
     * 取得 CallbackId
     * @return CallbackId
     */
    String getCallbackId();

    /**
     * app token/secret 是否需排除代入
     *
     * @param prod 服务产品(如eai)
     * @return true 排除，false 不排除
     */
    boolean isExclude(String prod);

    /**
     * 获取默认的http connection idle time
     *
     * @return http connection idle time
     */
    long getHttpClientConnectionMaxIdleTime();

    /**
     * 取得host.prod
     *
     * @return clientId
     */
    String getHostProd();

    /**
     * 取得host.ver
     *
     * @return clientVer
     */
    String getHostVer();

    /**
     * 取得host.ip
     *
     * @return clientIp
     */
    String getHostIp();

    /**
     * 取得host.id
     *
     * @return hostId
     */
    String getHostId();

    /**
     * 取得服务器url
     *
     * @return serverUrl
     */
    String getServerUrl();

    /**
     * 主机产品为标准版
     *
     * @return is standard host product
     */
    boolean isStandardHostProduct();
}
