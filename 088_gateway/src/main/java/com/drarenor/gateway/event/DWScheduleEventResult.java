/*
 * Immutable result of one schedule event call; the constructor fixes eventName from the event's
 * class, so the name is kept even where the transient sourceEvent is not.
 */
package com.drarenor.gateway.event;

/**
 * 一个排程事件的执行结果; sourceEvent 为 transient, 序列化时略过
 */
public class DWScheduleEventResult {

    private final boolean success;
    private final String message;
    private final Object data;
    private final String eventName;
    private final transient DWScheduleEvent sourceEvent;

    public DWScheduleEventResult(DWScheduleEvent sourceEvent, boolean success, String message, Object data) {
        this.sourceEvent = sourceEvent;
        // A null sourceEvent gives "Unknown!"; otherwise the fully qualified class name, so an
        // anonymous implementation gets a name such as Outer$1.
        this.eventName = sourceEvent == null ? "Unknown!" : sourceEvent.getClass().getName();
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public DWScheduleEvent getSourceEvent() {
        return sourceEvent;
    }

    public String getEventName() {
        return eventName;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
