/*
 * Holds one pending callback (request id, caller and target app, callback type, api, tenant) with
 * an absolute deadline, in the form the Delayed interface expects. Each constructor fixes the
 * deadline when it runs: current wall-clock milliseconds plus a delay, which is DEFAULT_DELAY
 * unless one is passed. getDelay reports the time left, compareTo orders by deadline, and equality
 * and hashing use only the request id.
 */
package com.drarenor.app.commons.eai.alarm;

import java.util.Objects;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class EAICallbackDelayed implements Delayed {

    /**
     * The only field that equals and hashCode look at, so two instances with the same id but
     * different deadlines count as equal.
     */
    private final String reqId;
    //超时时间，单位：毫秒
    private final long delayTime;

    private final String requestApp;
    private final String targetApp;
    private final EAICallBackType type;

    private final String api;
    private final String tenantId;

    /**
     * 默认延迟时间
     */
    public static final long DEFAULT_DELAY = 30 * 60 * 1000L;

    public EAICallbackDelayed(String reqId,String requestApp,String targetApp,EAICallBackType type,String api
            ,String tenantId) {
        this.reqId = reqId;
        this.delayTime = System.currentTimeMillis() + DEFAULT_DELAY;

        this.requestApp = requestApp;
        this.targetApp = targetApp;
        this.type = type;
        this.api = api;
        this.tenantId = tenantId;
    }

    public EAICallbackDelayed(String reqId, String requestApp, String targetApp, String api, String tenantId) {
        this.reqId = reqId;
        this.delayTime = System.currentTimeMillis() + DEFAULT_DELAY;

        this.requestApp = requestApp;
        this.targetApp = targetApp;
        // Constructors that take no type default to FASYNC.
        this.type = EAICallBackType.FASYNC;
        this.api = api;
        this.tenantId = tenantId;
    }

    public EAICallbackDelayed(String reqId) {
        this.reqId = reqId;
        this.delayTime = System.currentTimeMillis() + DEFAULT_DELAY;

        // Only the id and deadline are known here, so the other getters return null.
        this.requestApp = null;
        this.targetApp = null;
        this.type = EAICallBackType.FASYNC;
        this.api = null;
        this.tenantId = null;
    }

    public EAICallbackDelayed(String reqId, long delay, String requestApp, String targetApp, EAICallBackType type, String api, String tenantId) {
        this.reqId = reqId;
        // A zero or negative delay makes the entry due at once, because getDelay clamps the
        // remainder at zero.
        this.delayTime = System.currentTimeMillis() + delay;

        this.requestApp = requestApp;
        this.targetApp = targetApp;
        this.type = type;
        this.api = api;
        this.tenantId = tenantId;
    }

    public EAICallBackType getType() {
        return type;
    }

    public String getReqId() {
        return reqId;
    }

    public String getRequestApp() {
        return requestApp;
    }

    public String getTargetApp() {
        return targetApp;
    }

    public String getApi() {
        return api;
    }

    public String getTenantId() {
        return tenantId;
    }

    public long getDelayTime() {
        return delayTime;
    }

    @Override
    public long getDelay(TimeUnit unit) {
        // Leftover milliseconds are clamped at zero, then converted with truncation. For example,
        // 1,500 ms left, asked for in SECONDS, gives 1.
        return unit.convert((delayTime-System.currentTimeMillis())>0?delayTime-System.currentTimeMillis():0, TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(Delayed o ) {
        if ( o instanceof EAICallbackDelayed ) {
            // A negative result when this deadline is earlier, so entries sort by ascending
            // deadline.
            return (int)(this.getDelayTime() - ((EAICallbackDelayed) o).getDelayTime());
        }
        return 1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EAICallbackDelayed that = (EAICallbackDelayed) o;
        return Objects.equals(reqId, that.reqId);
    }

    @Override
    public int hashCode() {

        return Objects.hash(reqId);
    }

    @Override
    public String toString() {
        return "EAICallbackDelayed{" +
                "reqId='" + reqId + '\'' +
                ", delayTime=" + delayTime +
                ", requestApp='" + requestApp + '\'' +
                ", targetApp='" + targetApp + '\'' +
                ", type=" + type +
                ", api='" + api + '\'' +
                ", tenantId='" + tenantId + '\'' +
                '}';
    }
}
