/*
 * Records the outcome of one event being processed. Success stays true unless the constructor
 * receives an exception, in which case that exception's message and printed stack trace are kept
 * and success becomes false.
 */
package com.drarenor.gateway.event;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Objects;

public class DWEventProcessResult<E extends DWEvent> {

    /**
     * Marked transient so Java serialization skips the event object, while eventClassName still
     * keeps its type name.
     */
    private transient E event;

    private String eventClassName;

    private String listenerClassName;

    private boolean success = true;

    private String message;

    private String errorStackTrace;

    public DWEventProcessResult(E event)
    {
        this(event, null);
    }

    public DWEventProcessResult(E event, Exception e)
    {
        Objects.requireNonNull(event);
        this.event = event;
        this.eventClassName = event.getClass().getName();

        if(e != null)
            this.buildExStackTrace(e);
    }

    /**
     * Prints the full stack trace into a string, so it is kept as text rather than as the
     * exception object.
     */
    private void buildExStackTrace(Exception e)
    {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);
        this.errorStackTrace = stringWriter.toString();
        this.message = e.getMessage();
        success = false;
    }

    public E getEvent() {
        return event;
    }

    /**
     * Protected, so only code in this package or a subclass can record which listener produced the
     * result.
     */
    protected void setListenerClassName(String listenerClassName) {
        this.listenerClassName = listenerClassName;
    }

    public String getEventClassName() {
        return eventClassName;
    }

    public String getListenerClassName() {
        return listenerClassName;
    }

    public String getErrorStackTrace() {
        return errorStackTrace;
    }

    public boolean isSuccess(){
        return success;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Can replace the message taken from the exception, or give a successful result a message of
     * its own.
     */
    public void setMessage(String message) {
        this.message = message;
    }
}
