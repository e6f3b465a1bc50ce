/*
 * Carries the outcome of one data source event: success flag, message, payload or exception, the
 * event's class name, and the order it was registered with. The order is looked up from
 * DWDataSourceEventConfig at construction, so it is null for events that were never registered.
 */
package com.drarenor.gateway.event;

public class DWDataSourceEventResult {

    private boolean success;
    private String message;
    private Object data;
    private Integer order;
    /**
     * Marked transient, like sourceEvent, so Java serialization and Gson skip it. The event's
     * identity is carried by eventName instead.
     */
    private transient Exception exception;
    private String eventName;
    private transient DWDataSourceEvent sourceEvent;

    public DWDataSourceEventResult(DWDataSourceEvent sourceEvent, boolean success, String message, Object data) {
        this.sourceEvent = sourceEvent;
        // A null event gets the name Unknown! instead of failing.
        this.eventName = sourceEvent == null ? "Unknown!" : sourceEvent.getClass().getName();
        this.success = success;
        this.data = data;
        this.message = message;
        this.order = DWDataSourceEventConfig.getOrder(sourceEvent);
    }

    public DWDataSourceEventResult(DWDataSourceEvent sourceEvent, Exception exception) {
        this.sourceEvent = sourceEvent;
        this.eventName = sourceEvent == null ? "Unknown!" : sourceEvent.getClass().getName();
        this.success = false;
        this.data = null;
        // The message comes from the exception. A null exception leaves both message and exception
        // null, while success is still false.
        this.message = exception == null ? null : exception.getMessage();
        this.exception = exception;
        this.order = DWDataSourceEventConfig.getOrder(sourceEvent);
    }

    public DWDataSourceEvent getSourceEvent() {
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

    public Throwable getException() {
        return exception;
    }

    public Integer getOrder() {
        return order;
    }
}
