// Stand-in for the maker's AI-ready component library (com.drarenor.aiready): a remote call: which service, with what body.
package com.drarenor.aiready.component.dto;

public class CallRequest {

    private String serviceName;
    private Object body;

    public String getServiceName() { return serviceName; }
    public void setServiceName(String serviceName) { this.serviceName = serviceName; }
    public Object getBody() { return body; }
    public void setBody(Object body) { this.body = body; }
}
