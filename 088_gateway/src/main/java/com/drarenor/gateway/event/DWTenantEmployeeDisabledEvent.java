/*
 * Event that holds the parameters map by reference, with no copy, so changes by the publisher or a
 * listener are seen by both.
 */
package com.drarenor.gateway.event;

import java.util.Map;

/**
 * 租户的员工停用时发布的事件, 带有请求的参数
 */
public class DWTenantEmployeeDisabledEvent extends DWEvent {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so after Java deserialization this final field is null.
     */
    private final transient Map<String, Object> parameters;

    public DWTenantEmployeeDisabledEvent(Object source, Map<String, Object> parameters) {
        super(source);
        this.parameters = parameters;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }
}
