/*
 * Checked exception for a failed remote schedule call, holding the response status code, remote
 * source id and remote stack trace text, each filled in by its setter.
 */
package com.drarenor.app.schedule.exception;

import com.drarenor.app.container.exceptions.DWException;

/**
 * 分散式排程異常，攜帶遠端回應的狀態碼、來源與堆疊內容<br>
 */
public class DistributedScheduleException extends DWException {

    /**
     * @see serialVersionUID
     */
    private static final long serialVersionUID = 1L;

    /** 遠端回應的原生狀態碼*/
    private int statusCode;

    /** 遠端伺服器的StackTrace內容*/
    private String stackTrace;

    /** 遠端異常物件的SourceID*/
    private String sourceId;

    @Override
    public String getSourceId() {
        return this.sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Named with "Remote" because a getStackTrace returning String would clash with the return
     * type of Throwable.getStackTrace and not compile.
     */
    public String getRemoteStackTrace() {
        return stackTrace;
    }

    public void setRemoteStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

}
