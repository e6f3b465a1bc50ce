// Stand-in for the maker's ESP SDK (com.drarenor.athena.esp.sdk): one EAI call: caller, called service, data keys, body, headers.
package com.drarenor.athena.esp.sdk.model;

import java.util.HashMap;
import java.util.Map;

public class RequestModel {

    private String hostProd;
    private String hostVer;
    private String hostId;
    private String serviceProd;
    private String serviceName;
    private String tenantId;
    private Map<String, String> datakeyMap = new HashMap<>();
    private String bodyJsonString = "";
    private Map<String, String> headerMap = new HashMap<>();

    public void setAppVer(String prod, String ver) { this.hostProd = prod; this.hostVer = ver; }
    public String getHostProd() { return hostProd; }
    public void setHostProd(String hostProd) { this.hostProd = hostProd; }
    public String getHostVer() { return hostVer; }
    public String getHostId() { return hostId; }
    public void setHostId(String hostId) { this.hostId = hostId; }
    public String getServiceProd() { return serviceProd; }
    public void setServiceProd(String serviceProd) { this.serviceProd = serviceProd; }
    public String getServiceName() { return serviceName; }
    public void setServiceName(String serviceName) { this.serviceName = serviceName; }
    public String getTenantId() { return tenantId; }
    public void setTenantId(String tenantId) { this.tenantId = tenantId; }
    public Map<String, String> getDatakeyMap() { return datakeyMap; }
    public void setDatakeyMap(Map<String, String> datakeyMap) { this.datakeyMap = datakeyMap; }
    public String getBodyJsonString() { return bodyJsonString; }
    public void setBodyJsonString(String bodyJsonString) { this.bodyJsonString = bodyJsonString; }
    public Map<String, String> getHeaderMap() { return headerMap; }
    public void setHeaderMap(Map<String, String> headerMap) { this.headerMap = headerMap; }
}
