/*
 * Signals that a data column name is already present, with error code 13003 and a message that
 * embeds the given name, printing null for a null name.
 */
package com.drarenor.app.data.exceptions;

public class DWDataColumnDuplicateException extends DWDataException {
    /**
     * The message-only constructor leaves the default 13000 in the base, and this override reports
     * 13003 instead.
     */
    @Override 
    public String getErrorCode() {
        return "13003";
    }

    public DWDataColumnDuplicateException() {
        super();
    }

    public DWDataColumnDuplicateException(String name) {
        super(createMessage(name));
    }

    private static String createMessage(String name){
        String errorMessage = String.format("this data column(%s) is already exist!", name);
        return errorMessage;
    }
}
