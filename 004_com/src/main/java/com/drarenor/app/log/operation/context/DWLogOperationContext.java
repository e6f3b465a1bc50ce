/*
 * Carries one thread's operation-log data: client address, service path, serialized input, elapsed
 * time, the per-call log settings and the service info collected along the way. A static
 * ThreadLocal keeps one instance per thread, and getContext creates it on first use. Code on the
 * same thread, such as DWLogOperationDataHelper.putSqlMap, therefore reads and adds to the same
 * object, and clear resets it for reuse.
 */
package com.drarenor.app.log.operation.context;

import com.drarenor.app.log.operation.model.DWLogOperationAnnotationField;
import com.drarenor.app.log.operation.model.DWLogOperationServiceInfoData;

import java.io.Serializable;
import java.math.BigInteger;

public class DWLogOperationContext implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Exposed through getCurrentLogContextOfThread so callers can set or remove the thread's
     * instance directly instead of going through getContext.
     */
    private static ThreadLocal<DWLogOperationContext> currentLogContextOfThread = new ThreadLocal<>();

    private String clientIp;

    private String serviceUrl;

    private String inputValue;

    private BigInteger timeConsume;

    DWLogOperationAnnotationField operateLog = new DWLogOperationAnnotationField();

    private DWLogOperationServiceInfoData serviceInfoData = new DWLogOperationServiceInfoData();

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public String getInputValue() {
        return inputValue;
    }

    public void setInputValue(String inputValue) {
        this.inputValue = inputValue;
    }

    public DWLogOperationAnnotationField getOperateLog() {
        return operateLog;
    }

    public void setOperateLog(DWLogOperationAnnotationField operateLog) {
        this.operateLog = operateLog;
    }

    public DWLogOperationServiceInfoData getServiceInfoData() {
        return serviceInfoData;
    }

    public void setServiceInfoData(DWLogOperationServiceInfoData serviceInfoData) {
        this.serviceInfoData = serviceInfoData;
    }

    public BigInteger getTimeConsume() {
        return timeConsume;
    }

    public void setTimeConsume(BigInteger timeConsume) {
        this.timeConsume = timeConsume;
    }

    /**
     * Fresh model objects bring back their defaults, such as operateStatus 1 and all merged flags
     * true; timeConsume becomes zero, not null.
     */
    public void clear() {
        clientIp = null;
        serviceUrl = null;
        operateLog = new DWLogOperationAnnotationField();
        serviceInfoData = new DWLogOperationServiceInfoData();
        timeConsume = BigInteger.valueOf(0);
    }

    @Override
    public DWLogOperationContext clone() throws CloneNotSupportedException {
        DWLogOperationContext copiedDWLogOperationContext = (DWLogOperationContext) super.clone();
        return copiedDWLogOperationContext;
    }

    public static ThreadLocal<DWLogOperationContext> getCurrentLogContextOfThread() {
        return currentLogContextOfThread;
    }

    public static DWLogOperationContext getContext() {
        DWLogOperationContext context = currentLogContextOfThread.get();
        if (context == null) {
            context = new DWLogOperationContext();
            currentLogContextOfThread.set(context);
        }

        return context;
    }
}
