/*
 * Collects the settings for one service call with chained setters and turns them into a DWEAI
 * through build. Defaults are sync type, raw protocol, a fresh DigiHost and a DigiService made
 * from the product and name. Protocol rules are checked only when the built DWEAI executes. build
 * hands over the same host, service and map objects rather than copies, so changing them through
 * the builder after build also changes the built instance.
 */
package com.drarenor.app.eai;

import com.obnenia.component.eai.api.EaiRequestContextProvider;
import com.drarenor.app.module.spring.SpringContextUtils;

import java.util.HashMap;
import java.util.Map;

public class DWEAIBuilder {
    private DigiType digiType;
    private DigiProtocol digiProtocol;
    private DigiHost digiHost;
    private DigiService digiService;
    private Map<String, Object> parameter;
    private String digiDatakey;
    private String callback;
    private Map<String, String> customHeader;
    private Map<String, String> customCallbackHeader;

    /**
     * Tenant and site stay unset on the service with this constructor.
     */
    public DWEAIBuilder(String prod, String name, Map<String, Object> parameter) {
        this.digiType = DigiType.sync;
        this.digiProtocol = DigiProtocol.raw;
        this.digiHost = new DigiHost();
        this.digiService = new DigiService(prod, name);
        this.parameter = parameter;
        this.customHeader = new HashMap<String, String>();
        this.customCallbackHeader = new HashMap<String, String>();
    }

    // 指定tenant_id, site_id
    public DWEAIBuilder(String site_id, String prod, String name, Map<String, Object> parameter) {
        this.digiType = DigiType.sync;
        this.digiProtocol = DigiProtocol.raw;
        this.digiHost = new DigiHost();
        this.digiService = new DigiService(prod, name);
        this.parameter = parameter;
        this.customHeader = new HashMap<String, String>();
        this.customCallbackHeader = new HashMap<String, String>();
        final EaiRequestContextProvider requestContextProvider = (EaiRequestContextProvider) SpringContextUtils.getBean(EaiRequestContextProvider.BEAN_NAME);
        String tenant_id = requestContextProvider.getTenantId("");
        this.digiService.setTenantId(tenant_id);
        this.digiService.setSiteId(site_id);
    }

    /**
     * Switching back to sync keeps any callback set earlier, but DWEAI sends callback headers only
     * for async and fasync, so it is then ignored.
     */
    public DWEAIBuilder sync() {
        this.digiType = DigiType.sync;
        return this;
    }

    /**
     * The callback travels as digi-callback-callback; fasync sets the same callback and differs
     * only in the type.
     */
    public DWEAIBuilder async(String callback) {
        this.digiType = DigiType.async;
        this.callback = callback;
        return this;
    }

    public DWEAIBuilder fasync(String callback) {
        this.digiType = DigiType.fasync;
        this.callback = callback;
        return this;
    }
    
    /**
     * The ftp-requires-async rule and the extra parameter keys for serial and ftp are enforced by
     * DWEAI.execute, not here.
     */
    public DWEAIBuilder setDigiProtocol(DigiProtocol digiProtocol) {
        this.digiProtocol = digiProtocol;
        return this;
    }

    public DigiProtocol getDigiProtocol() { return digiProtocol; }

    /**
     * The host and service setters change the objects made in the constructor, which feed the
     * digi-host and digi-service headers and the digi-key hash.
     */
    public DWEAIBuilder setDigiHostLang(DigiHost.lang lang) {
        this.digiHost.setLang(lang);
        return this;
    }

    public DWEAIBuilder setDigiHostAcct(String acct) {
        this.digiHost.setAcct(acct);
        return this;
    }

    public DWEAIBuilder setDigiServiceSrvver(String srvver) {
        this.digiService.setSrvver(srvver);
        return this;
    }

    public DWEAIBuilder setDigiServiceIp(String ip) {
        this.digiService.setIp(ip);
        return this;
    }

    public DWEAIBuilder setDigiServiceId(String id) {
        this.digiService.setId(id);
        return this;
    }

    public DWEAIBuilder setDigiServiceUid(String uid) {
        this.digiService.setUid(uid);
        return this;
    }

    public DWEAIBuilder setDigiDatakey(String digiDatakey) {
        this.digiDatakey = digiDatakey;
        return this;
    }

    public String getDigiDatakey() { return digiDatakey; }

    /**
     * Replaces the default empty map; keys are sent with the digi- prefix unless they already have
     * it or are routerKey, and the map must not be null.
     */
    public DWEAIBuilder setCustomHeader(Map<String, String> customHeader) {
        this.customHeader = customHeader;
        return this;
    }

    public DWEAIBuilder setCustomCallbackHeader(Map<String, String> customCallbackHeader) {
        this.customCallbackHeader = customCallbackHeader;
        return this;
    }

    /**
     * No custom server URL is set here, so the built request always uses the configured server
     * URL.
     */
    public DWEAI build() {
        DWEAI dwEAI = new DWEAI(digiType, digiProtocol, digiHost, digiService, parameter);
        dwEAI.setDigiDatakey(digiDatakey);
        dwEAI.setCallback(callback);
        dwEAI.setCustomHeader(customHeader);
        dwEAI.setCustomCallbackHeader(customCallbackHeader);
        return dwEAI;
    }

    public DigiHost getDigiHost() {
        return digiHost;
    }

    public DigiService getDigiService() {
        return digiService;
    }

    public DigiType getDigiType() {
        return digiType;
    }

    public Object getCustomHeader() {
        return customHeader;
    }

    public Map<String, String> getCustomCallbackHeader() { return customCallbackHeader; }
}
