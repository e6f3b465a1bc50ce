/*
 * Common view of both exception roots: the source id defaults to "DAP", and implementers supply
 * type, code, message, instructors and arguments.
 */
package com.drarenor.app.container.exceptions;

import java.util.Map;

public interface IDWException {

    default String getSourceId() {
        return "DAP";
    }

    public String getErrorType();

    public String getErrorCode();

    public String getMessage();

    public Map<String, Object> getInstructors();

    public String[] getMessageArgs();

}
