/*
 * Base checked exception carrying an error type, an optional error code, template arguments and a
 * map of instructors. Constructors either keep the message as given or, in the varargs forms,
 * build it with String.format from a template and its arguments, which are also kept for
 * getMessageArgs. The instructors map is created on first request, so subclasses that add entries
 * and callers that read them share the same instance.
 */
package com.drarenor.app.container.exceptions;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DAP使用的系統結構異常<br/>
 * <p>
 * 所有DAP的系統結構異常所使用的結構異常、應繼承本類<br/>
 * </p>
 */
public class DWException extends Exception implements IDWException {

    /**
     * DAP日誌物件<br/>
     */
    private static Log log = LogFactory.getLog(DWException.class);

    public static final String ERROR_TYPE_SYSTEM = "System";
    public static final String ERROR_TYPE_BUSINESS = "Business";
    public static final String ERROR_TYPE_UNEXPECTED = "Unexpected";

    /**
     * Null until getInstructors is first called.
     */
    private Map<String, Object> errorInstructors;
    private String errorCode = null;
    private String[] messageArgs;

    public String getErrorCode() {
        return errorCode;
    };

    public DWException() {
        super();
    }

    public DWException(String message) {
        super(message);
    }

    public DWException(String message, Throwable e) {
        super(message, e);
    }

    public DWException(String message, Throwable e, boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, e, enableSuppression, writableStackTrace);
    }

    public DWException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public DWException(String errorCode, String message, Throwable e) {
        super(message, e);
        this.errorCode = errorCode;
    }

    public DWException(String errorCode, String message, Throwable e, boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, e, enableSuppression, writableStackTrace);
        this.errorCode = errorCode;
    }


    @Override
    public String getErrorType() {
        return ERROR_TYPE_SYSTEM;
    }

    @Override
    public Map<String, Object> getInstructors() {
        // Lazy creation means an exception that never gets instructors allocates no map, while a
        // caller always receives a non-null, mutable map.
        if (this.errorInstructors == null) {
            this.errorInstructors = new HashMap<>();
        }
        return this.errorInstructors;
    }

    /**
     * @return the messageArgs
     */
    public String[] getMessageArgs() {
        return this.messageArgs;
    }

    /**
     * @param messageArgs the messageArgs to set
     */
    public void setMessageArgs(String... messageArgs) {
        this.messageArgs = messageArgs;
    }



    /**
     * 建構多種參數的異常<br>
     * 
     * @param errorCode 錯誤代碼<br>
     * @param message 錯誤訊息或訊息範本(以 String.format 格式代入參數)<br>
     * @param messageArgs 異常訊息範本所需要的參數陣列<br>
     */
    public DWException(String errorCode, String message, String... messageArgs) {
        this(errorCode, message, null, messageArgs);
    }

    /**
     * 完整參數建構內部細粒度異常的方法<br>
     * 
     * @param errorCode 錯誤代碼<br>
     * @param message 錯誤訊息或訊息範本(以 String.format 格式代入參數)<br>
     * @param cause 內部細粒度的異常<br>
     * @param messageArgs 異常訊息範本所需要的參數陣列<br>
     */
    public DWException(String errorCode, String message, Throwable cause, String... messageArgs) {
        // Delegates with suppression on and stack trace writing off, so an exception built this
        // way carries no filled-in stack trace of its own; the cause keeps its own trace.
        this(errorCode, message, cause, true, false, messageArgs);
    }

    /**
     * 完整參數建構內部細粒度異常的方法<br>
     * 
     * @param errorCode 錯誤代碼<br>
     * @param message 錯誤訊息或訊息範本(以 String.format 格式代入參數)<br>
     * @param cause 內部細粒度的異常<br>
     * @param enableSuppression 允許禁止或取消禁止細粒度的異常<br>
     * @param writableStackTrace 允許可寫入或禁止寫入細粒度的異常堆疊<br>
     * @param messageArgs 異常訊息範本所需要的參數陣列<br>
     */
    public DWException(String errorCode, String message, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace, String... messageArgs) {
        // The template must match the arguments: "Order %s failed" with "A1" gives "Order A1
        // failed", a null template throws NullPointerException, and a %s with no argument throws
        // MissingFormatArgumentException before the exception exists.
        super(String.format(message, messageArgs), cause, enableSuppression, writableStackTrace);
        this.errorCode = errorCode;
        // Keeps the raw arguments so they stay available next to the already formatted message.
        this.setMessageArgs(messageArgs);
    }

}
