/*
 * Mutable request bean holding the workitem, performer, comment and process-variable fields that
 * the request types extending it share. Several fields start non-null, so readers can use them
 * without a null check unless a setter has replaced them.
 */
package com.drarenor.app.cloud.resources.test.logTest;

import java.util.HashMap;
import java.util.Map;

public class BaseRequest extends BaseRequestDTO {

    private String workitemId;

    private String performerId;

    /**
     * Defaults to the empty string rather than null until a caller sets it.
     */
    private String agentPerformerId = "";

    /**
     * Starts at 0, so getPerformerType returns a value even when no type was supplied.
     */
    private Integer performerType = 0;

    private String comment;

    /**
     * Starts as an empty HashMap, though setProcessVariables can still replace it with null.
     */
    private Map<String,Object> processVariables = new HashMap<>();

    private String proxyPerformerId;

    public String getWorkitemId() {
        return workitemId;
    }

    public void setWorkitemId(String workitemId) {
        this.workitemId = workitemId;
    }

    public String getPerformerId() {
        return performerId;
    }

    public void setPerformerId(String performerId) {
        this.performerId = performerId;
    }
    

    public String getAgentPerformerId() {
        return agentPerformerId;
    }

    public void setAgentPerformerId(String agentPerformerId) {
        this.agentPerformerId = agentPerformerId;
    }

    public Integer getPerformerType() {
        return performerType;
    }

    public void setPerformerType(Integer performerType) {
        this.performerType = performerType;
    }

    /**
     * Returns the live map, so entries a caller adds become part of this request.
     */
    public Map<String, Object> getProcessVariables() {
        return processVariables;
    }

    public void setProcessVariables(Map<String, Object> processVariables) {
        this.processVariables = processVariables;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getProxyPerformerId() {
        return proxyPerformerId;
    }

    public void setProxyPerformerId(String proxyPerformerId) {
        this.proxyPerformerId = proxyPerformerId;
    }

    

}
