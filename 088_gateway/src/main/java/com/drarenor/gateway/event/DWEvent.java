/*
 * Base type for platform events; it only passes the source object to EventObject.
 */
package com.drarenor.gateway.event;

import java.util.EventObject;

/**
 * 平台事件的基类: 事件由 DWEventContext 发布给以其类型参数化的 DWEventListener
 */
public abstract class DWEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public DWEvent(Object source) {
        super(source);
    }
}
