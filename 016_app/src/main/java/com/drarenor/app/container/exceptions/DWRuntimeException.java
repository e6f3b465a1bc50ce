/*
 * Unchecked counterpart of DWException with the same error code, instructors and template-argument
 * handling, so code working through IDWException can treat both alike. Its error type is fixed to
 * "System", and the varargs constructors format the message with String.format before passing it
 * up.
 */
package com.drarenor.app.container.exceptions;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DAP高細粒度控制之執行期間(運行時)異常<br/>
 * <p>
 * 所有DAP的執行期間異常所使用的執行期間異常、應繼承本類<br/>
 * </p>
 */
public class DWRuntimeException extends RuntimeException implements IDWException {

    /**
     * DAP日誌物件<br/>
     */
    private static Log log = LogFactory.getLog(DWRuntimeException.class);

    private String errorCode;

    private Map<String, Object> errorInstructors;

    private String[] messageArgs;

    @Override
    public String getErrorType() {
        // Same text as DWException.ERROR_TYPE_SYSTEM, written here as a literal.
        return "System";
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    public DWRuntimeException() {
        super();
    }

    public DWRuntimeException(String message) {
        super(message);
    }

    public DWRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public DWRuntimeException(String message, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    /**
     * With two strings Java picks this constructor over the varargs one, so a template such as
     * "%s" stays unformatted in the message.
     */
    public DWRuntimeException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public DWRuntimeException(String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    @Override
    public Map<String, Object> getInstructors() {
        // Created on first request and then reused, so entries added by one caller are seen by the
        // next.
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
    public DWRuntimeException(String errorCode, String message, String... messageArgs) {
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
    public DWRuntimeException(String errorCode, String message, Throwable cause, String... messageArgs) {
        // This path uses the two-argument super constructor, so the stack trace is written as
        // usual; "Job %s stopped" with "J7" gives "Job J7 stopped".
        super(String.format(message, messageArgs), cause);
        this.errorCode = errorCode;
        this.setMessageArgs(messageArgs);
    }

}
