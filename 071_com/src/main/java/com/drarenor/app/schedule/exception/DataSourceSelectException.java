/*
 * Unchecked exception holding just a message string, so it can propagate without any throws
 * clauses.
 */
package com.drarenor.app.schedule.exception;

public class DataSourceSelectException extends RuntimeException {
    private static final long serialVersionUID = -1394903911592173736L;

    public DataSourceSelectException(String errorMessage) {
        super(errorMessage);
    }
}
