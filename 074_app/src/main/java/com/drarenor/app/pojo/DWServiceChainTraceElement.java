package com.drarenor.app.pojo;

import java.util.UUID;

/**
 * One node of a service chain: the app it runs in and its own id, written "appId^id".
 */
public class DWServiceChainTraceElement implements Cloneable {

    private String appId;

    private String id;

    /**
     * A new node of the app, with a new id.
     */
    public DWServiceChainTraceElement(String appId) {
        this.appId = appId;
        // parse replaces this random id with the parsed one.
        this.id = UUID.randomUUID().toString();
    }

    /**
     * Reads a node as toString writes it; text without "^" throws.
     */
    public static DWServiceChainTraceElement parse(String text) {
        // Splits at the first "^", so the appId cannot hold "^" but the id can. Text without "^"
        // gives -1, and substring throws.
        int separatorIndex = text.indexOf("^");
        DWServiceChainTraceElement element = new DWServiceChainTraceElement(text.substring(0, separatorIndex));
        element.id = text.substring(separatorIndex + 1);
        return element;
    }

    public String getAppId() {
        return this.appId;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return this.appId + "^" + this.id;
    }

    @Override
    public DWServiceChainTraceElement clone() throws CloneNotSupportedException {
        // A shallow copy, which is enough because both fields are strings.
        return (DWServiceChainTraceElement) super.clone();
    }
}
