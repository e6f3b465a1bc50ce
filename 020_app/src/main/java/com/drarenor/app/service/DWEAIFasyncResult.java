/*
 * Carries an asynchronous task, an optional callback task and a rate-limit flag alongside the
 * fields of DWEAIResult. The task-only constructors pass empty strings for code, sql_code and
 * description and a new empty map. The five-argument form swaps a null parameter map for an empty
 * one, while the six- and seven-argument forms pass the map to the superclass as given. All three
 * extra fields stay mutable through setters.
 */
package com.drarenor.app.service;

import com.drarenor.app.eai.CallbackTask;
import com.drarenor.app.eai.FasyncTask;

import java.util.HashMap;
import java.util.Map;

public class DWEAIFasyncResult extends DWEAIResult {

    private static final long serialVersionUID = 1L;

    private FasyncTask fasyncTask = null;
    private CallbackTask callbackTask = null;
    /**
     * Stays false unless the seven-argument constructor or the setter sets it.
     */
    private boolean fasyncRateLimit = false;

    public DWEAIFasyncResult(FasyncTask fasyncTask) {
        this("", "", "", new HashMap(), fasyncTask, null);
    }

    public DWEAIFasyncResult(FasyncTask fasyncTask, CallbackTask callbackTask) {
        this("", "", "", new HashMap(), fasyncTask, callbackTask);
    }

    public DWEAIFasyncResult(String code, String sql_code, String description, 
                             Map<String, Object> parameter, FasyncTask fasyncTask) {
        // Only this constructor replaces a null map; the longer forms do not.
        this(code, sql_code, description, parameter == null ? new HashMap() : parameter, fasyncTask, null);
    }

    public DWEAIFasyncResult(String code, String sql_code, String description, 
                             Map<String, Object> parameter, FasyncTask fasyncTask, CallbackTask callbackTask) {
        super(code, sql_code, description, parameter);
        this.fasyncTask = fasyncTask;
        this.callbackTask = callbackTask;
    }

    /**
     * The only constructor that sets the rate-limit flag; it calls super directly instead of
     * chaining.
     */
    public DWEAIFasyncResult(String code, String sql_code, String description, 
                             Map<String, Object> parameter, FasyncTask fasyncTask, CallbackTask callbackTask, 
                             boolean fasyncRateLimit) {
        super(code, sql_code, description, parameter);
        this.fasyncTask = fasyncTask;
        this.callbackTask = callbackTask;
        this.fasyncRateLimit = fasyncRateLimit;
    }

    public FasyncTask getFasyncTask() {
        return fasyncTask;
    }

    public void setFasyncTask(FasyncTask fasyncTask) {
        this.fasyncTask = fasyncTask;
    }

    public CallbackTask getCallbackTask() {
        return callbackTask;
    }

    public void setCallbackTask(CallbackTask callbackTask) {
        this.callbackTask = callbackTask;
    }

    public void setFasyncRateLimit(boolean fasyncRateLimit) {
        this.fasyncRateLimit = fasyncRateLimit;
    }

    public boolean isFasyncRateLimit() {
        return fasyncRateLimit;
    }
}
