/*
 * Reports an optimistic locking failure with error code 13006. Its message is the locking info's
 * toString followed by - Locking Failure!
 */
package com.drarenor.app.data.exceptions;

import com.drarenor.app.data.DWDataOptimisticLockingInfo;

public class DWDataOptimisticLockingException extends DWDataException {

    private static final long serialVersionUID = 1L;

    @Override
    public String getErrorCode() {
        return "13006";
    }

    public DWDataOptimisticLockingException() {
        super();
    }

    public DWDataOptimisticLockingException(DWDataOptimisticLockingInfo lockingInfo) {
        super(createMessage(lockingInfo));
    }

    /**
     * A null lockingInfo makes the toString call throw NullPointerException before the exception
     * is built.
     */
    private static String createMessage(DWDataOptimisticLockingInfo lockingInfo) {
        String errorMessage = String.format("%s - Locking Failure!",lockingInfo.toString());
        return errorMessage;
    }

}
