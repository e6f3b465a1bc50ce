/*
 * Reports a data table name that is already present, with error code 13001 and the name in the
 * message.
 */
package com.drarenor.app.data.exceptions;

public class DWDataTableDuplicateException extends DWDataException {

    public DWDataTableDuplicateException() {
        super();
    }

    /**
     * Replaces the 13000 default that the message-only constructor leaves in the base.
     */
    @Override
    public String getErrorCode() {
        return "13001";
    }
    
    public DWDataTableDuplicateException(String name) {
        super(createMessage(name));
    }

    private static String createMessage(String name){
        String errorMessage = String.format("this data table(%s) is already exist!", name);
        return errorMessage;
    }
}
