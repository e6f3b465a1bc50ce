/*
 * Reports a data table that could not be found by name, with error code 13002. The one-argument
 * constructor puts the name into the message, printing null for a null name.
 */
package com.drarenor.app.data.exceptions;

public class DWDataTableNotFoundException extends DWDataException {

    public DWDataTableNotFoundException() {
        super();
    }

    @Override
    public String getErrorCode() {
        return "13002";
    }
    
    public DWDataTableNotFoundException(String name) {
        super(createMessage(name));
    }

    private static String createMessage(String name){
        String errorMessage = String.format("Can't find this data table(%s)!", name);
        return errorMessage;
    }
}
