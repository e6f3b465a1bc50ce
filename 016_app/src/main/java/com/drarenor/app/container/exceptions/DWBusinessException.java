/*
 * Marks an exception as a business error by returning "Business" as its error type. Each
 * constructor only passes its arguments to the DWException constructor of the same shape, so the
 * code, message formatting and instructors behave as in that class.
 */
package com.drarenor.app.container.exceptions;

public class DWBusinessException extends DWException {

    @Override
    public String getErrorType() {
        return ERROR_TYPE_BUSINESS;
    }

    public DWBusinessException() {
        super();
    }

    public DWBusinessException(String message) {
        super(message);
    }

    public DWBusinessException(String message, Throwable e) {
        super(message, e);
    }

    public DWBusinessException(String message, Throwable e, boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, e, enableSuppression, writableStackTrace);
    }

    /**
     * A call with exactly two strings picks this fixed-arity constructor over the varargs one, so
     * the message is kept as written and not passed through String.format.
     */
    public DWBusinessException(String errorCode, String message) {
        super(errorCode, message);
    }

    public DWBusinessException(String errorCode, String message, Throwable e) {
        super(errorCode, message, e);
    }

    public DWBusinessException(String errorCode, String message, Throwable e,
            boolean enableSuppression, boolean writableStackTrace) {
        super(errorCode, message, e, enableSuppression, writableStackTrace);
    }

    /**
     * Formats the message with the arguments: code "E1", "Field %s is empty", "name" gives the
     * message "Field name is empty".
     */
    public DWBusinessException(String errorCode, String message, String... messageArgs) {
        super(errorCode, message, messageArgs);
    }

    public DWBusinessException(String errorCode, String message, Throwable cause,
            String... messageArgs) {
        super(errorCode, message, cause, messageArgs);
    }

    public DWBusinessException(String errorCode, String message, Throwable cause,
            boolean enableSuppression, boolean writableStackTrace, String... messageArgs) {
        super(errorCode, message, cause, enableSuppression, writableStackTrace, messageArgs);
    }

}
