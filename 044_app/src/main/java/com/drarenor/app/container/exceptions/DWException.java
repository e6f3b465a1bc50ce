/*
 * Base checked exception that carries an error-type label and a map of extra details keyed by
 * name; subclasses override getErrorType to change the label.
 */
package com.drarenor.app.container.exceptions;

import java.util.HashMap;
import java.util.Map;

public class DWException extends Exception {

    public static final String ERROR_TYPE_SYSTEM = "System";
    public static final String ERROR_TYPE_BUSINESS = "Business";
    public static final String ERROR_TYPE_UNEXPECTED = "Unexpected";

    private Map<String, Object> errorInstructors;

    public DWException(){
    }
    
    public DWException(String message){
        super(message);
    }

    public DWException(String message, Throwable e){
        super(message, e);
    }

    /**
     * Subclasses that do not override this report System.
     */
    public String getErrorType(){
        return ERROR_TYPE_SYSTEM;
    }

    public Map<String, Object> getInstructors(){
        // The map is built on the first call, and later calls return that same map, so callers add
        // entries to it directly.
        if(this.errorInstructors==null){
            this.errorInstructors = new HashMap();
        }
        return this.errorInstructors;
    }
}
