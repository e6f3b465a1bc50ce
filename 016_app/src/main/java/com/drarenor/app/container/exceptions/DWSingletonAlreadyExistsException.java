/*
 * Unchecked exception for a second creation of a single-instance class; its error code is always
 * "00001" whichever constructor ran.
 */
package com.drarenor.app.container.exceptions;

public class DWSingletonAlreadyExistsException extends DWRuntimeException {

    @Override
    public String getErrorCode() {
        return "00001";
    };

    public DWSingletonAlreadyExistsException() {
        super();
    }

    public DWSingletonAlreadyExistsException(Object instance) {
        super(createMessage(instance));
    }

    /**
     * Uses the runtime class of the instance, so a subclass is named as itself; a null instance
     * throws NullPointerException.
     */
    private static String createMessage(Object instance) {
        StringBuilder message = new StringBuilder();
        message.append("The shingleton instance is exist, you can't initiate this class(");
        message.append(instance.getClass().getName()).append(")").append(" twice!");
        return message.toString();
    }

}
