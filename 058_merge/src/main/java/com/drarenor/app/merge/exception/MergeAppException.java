/*
 * Unchecked exception for merge failures, carrying a message and optionally its underlying cause.
 */
package com.drarenor.app.merge.exception;

public class MergeAppException extends RuntimeException {

    public MergeAppException(String message) {
        super(message);
    }

    public MergeAppException(String message, Throwable cause) {
        super(message, cause);
    }
}
