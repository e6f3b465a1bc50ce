/*
 * Service suspension exception that only forwards its constructors to DWException and always
 * reports its error type as "Unexpected".
 */
package com.drarenor.app.container.exceptions;

/**
 * 服务被暂停异常.
 *
 */
public class DWServiceSusspendedException extends DWException {

    public DWServiceSusspendedException() {
        super();
    }

    public DWServiceSusspendedException(String message, Throwable cause) {
        super(message, cause);
    }

    public String getErrorType() {
        return "Unexpected";
    }
}
