package com.drarenor.app.eai;

import com.google.gson.Gson;

/**
 * Target service block of an EAI call, sent as the digi-service header: the product that serves it
 * and the service name, with the optional tenant, site, version, ip, id and uid. Fields left null
 * are not sent.
 */
public class DigiService {

    private String prod;
    private String name;
    /**
     * Field names are the JSON keys Gson writes, hence the snake case. Renaming a field changes
     * the header.
     */
    private String tenant_id;
    private String site_id;
    private String srvver;
    private String ip;
    private String id;
    private String uid;

    public DigiService(String prod, String name) {
        this.prod = prod;
        this.name = name;
    }

    public String getProd() {
        return prod;
    }

    public String getName() {
        return name;
    }

    public void setTenantId(String tenantId) {
        this.tenant_id = tenantId;
    }

    public void setSiteId(String siteId) {
        this.site_id = siteId;
    }

    public void setSrvver(String srvver) {
        this.srvver = srvver;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Gson leaves null fields out by default, so optional fields never set are not sent.
     */
    public String toJSON() {
        return new Gson().toJson(this);
    }
}
