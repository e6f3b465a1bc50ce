/*
 * Unchecked exception that carries only a caller-supplied message, so callers need not declare it.
 */
package com.drarenor.app.schedule.exception;

public class DataSourceAddException extends RuntimeException {

    private static final long serialVersionUID = -1394903911592173736L;

    public DataSourceAddException(String errorMessage) {
        super(errorMessage);
    }
}
