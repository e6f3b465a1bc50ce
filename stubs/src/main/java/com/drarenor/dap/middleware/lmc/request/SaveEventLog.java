// Stand-in for the maker's LMC (log management center) client library (com.drarenor.dap.middleware.lmc): one event log entry.
package com.drarenor.dap.middleware.lmc.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

// written as JSON from its fields: it has setters only
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class SaveEventLog {

    private String appId;
    private String eventId;
    private String eventName;
    private int eventType;
    private String eventSource;
    private String sysId;
    private String tenantId;
    private Integer status;
    private String method;
    private String requestUrl;
    private Object content;

    public void setAppId(String appId) { this.appId = appId; }
    public void setEventId(String eventId) { this.eventId = eventId; }
    public void setEventName(String eventName) { this.eventName = eventName; }
    public void setEventType(int eventType) { this.eventType = eventType; }
    public void setEventSource(String eventSource) { this.eventSource = eventSource; }
    public void setSysId(String sysId) { this.sysId = sysId; }
    public void setTenantId(String tenantId) { this.tenantId = tenantId; }
    public void setStatus(Integer status) { this.status = status; }
    public void setMethod(String method) { this.method = method; }
    public void setRequestUrl(String requestUrl) { this.requestUrl = requestUrl; }
    public void setContent(Object content) { this.content = content; }
}
