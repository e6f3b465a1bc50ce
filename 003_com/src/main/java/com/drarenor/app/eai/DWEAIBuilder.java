/*
 * Collects the settings of one EAI call through fluent setters and turns them into a DWEAI with
 * build. The defaults are a synchronous call over the raw protocol, with a fresh host object and a
 * service built from the product and name. The four-argument constructor also stamps the service
 * with the site id and with the tenant id taken from the current profile. Host and service setters
 * change the held objects directly, while type, protocol, callback, datakey and the header maps
 * are passed to the DWEAI at build time.
 */
package com.drarenor.app.eai;

import com.obnenia.component.eai.api.ProfileProvider;
import com.drarenor.app.module.spring.SpringContextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class DWEAIBuilder {
    private DigiType digiType;
    private DigiProtocol digiProtocol;
    private DigiHost digiHost;
    private DigiService digiService;

    private Map<String,Object> parameter;

    private String digiDatakey;

    private String callback;

    private Map<String,String> customHeader;

    private Map<String,String> customCallbackHeader;

    /**
     * Leaves tenant and site unset on the service; the four-argument constructor fills them.
     */
    public DWEAIBuilder(String prod, String name, Map<String,Object> parameter){
        this.digiType = DigiType.sync;
        this.digiProtocol = DigiProtocol.raw;
        this.digiHost = new DigiHost();
        this.digiService = new DigiService(prod,name);

        this.parameter = parameter;
        this.customHeader = new HashMap<>();
        this.customCallbackHeader = new HashMap<>();
    }

    public DWEAIBuilder(String site_id, String prod, String name, Map<String,Object> parameter){
        this.digiType = DigiType.sync;
        this.digiProtocol = DigiProtocol.raw;
        this.digiHost = new DigiHost();
        this.digiService = new DigiService(prod,name);

        this.parameter = parameter;
        this.customHeader = new HashMap<>();
        this.customCallbackHeader = new HashMap<>();

        // A null profile is treated like an empty one, so a missing profile or a missing tenantId
        // key gives an empty tenant id. Any other value goes through String.valueOf, so 42 becomes
        // "42".
        ProfileProvider profileProvider = SpringContextUtils.getBean(ProfileProvider.class);
        Map<String,Object> profile = profileProvider.get();

        Optional<Map<String,Object>> profileOptional = profile == null ? Optional.empty() : Optional.of(profile);

        String tenant_id = String.valueOf(profileOptional.orElse(new HashMap<>()).getOrDefault("tenantId",""));

        this.digiService.setTenantId(tenant_id);

        this.digiService.setSiteId(site_id);
    }

    /**
     * Changes only the type; a callback set earlier by async or fasync stays stored, but DWEAI
     * sends it only for async and fasync calls.
     */
    public DWEAIBuilder sync(){
        this.digiType = DigiType.sync;

        return this;
    }

    /**
     * async and fasync both store the callback that DWEAI later sends as digi-callback-callback.
     */
    public DWEAIBuilder async(String callback){
        this.digiType = DigiType.async;
        this.callback = callback;

        return this;
    }


    public DWEAIBuilder fasync(String callback){
        this.digiType = DigiType.fasync;
        this.callback = callback;

        return this;
    }

    /**
     * The rules that ftp needs async and that serial or ftp need extra parameter keys are checked
     * only in DWEAI.execute, not here.
     */
    public DWEAIBuilder setDigiProtocol(DigiProtocol digiProtocol){
        this.digiProtocol = digiProtocol;
        return this;
    }

    public DigiProtocol getDigiProtocol() {
        return this.digiProtocol;
    }

    /**
     * Host and service setters mutate the shared objects, so calling them after build also changes
     * any DWEAI already built from this builder.
     */
    public DWEAIBuilder setDigiHostLang(DigiHost.lang lang ){
        this.digiHost.setLang(lang);
        return this;
    }

    public DWEAIBuilder setDigiHostAcct(String acct){
        this.digiHost.setAcct(acct);
        return this;
    }

    public DWEAIBuilder setDigiServiceSrvver(String srvver){
        this.digiService.setSrvver(srvver);
        return this;
    }

    public DWEAIBuilder setDigiServiceIp(String ip){
        this.digiService.setIp(ip);
        return this;
    }

    public DWEAIBuilder setDigiServiceId(String id){
        this.digiService.setId(id);
        return this;
    }

    public DWEAIBuilder setDigiServiceUid(String uid){
        this.digiService.setUid(uid);
        return this;
    }

    public DWEAIBuilder setDigiDatakey(String digiDatakey){
        this.digiDatakey = digiDatakey;
        return this;
    }

    public String getDigiDatakey() {
        return this.digiDatakey;
    }

    public DWEAIBuilder setCustomHeader(Map<String,String> customHeader){
        this.customHeader = customHeader;
        return this;
    }

    public DWEAIBuilder setCustomCallbackHeader(Map<String, String> customCallbackHeader) {
        this.customCallbackHeader = customCallbackHeader;
        return this;
    }

    /**
     * Passes the host, service, parameter and header maps by reference, so the built DWEAI shares
     * them with this builder; a map given to setCustomHeader is used as is, not copied.
     */
    public DWEAI build(){
        DWEAI dwEAI = new DWEAI(this.digiType,this.digiProtocol,this.digiHost,this.digiService,this.parameter);
        dwEAI.setDigiDatakey(this.digiDatakey);
        dwEAI.setCallback(this.callback);
        dwEAI.setCustomHeader(this.customHeader);
        dwEAI.setCustomCallbackHeader(this.customCallbackHeader);
        return dwEAI;
    }

    public DigiHost getDigiHost(){
        return this.digiHost;
    }

    public DigiService getDigiService() {
        return this.digiService;
    }

    public DigiType getDigiType() {
        return this.digiType;
    }

    public Object getCustomHeader() {
        return this.customHeader;
    }

    public Map<String, String> getCustomCallbackHeader() {
        return this.customCallbackHeader;
    }
}
