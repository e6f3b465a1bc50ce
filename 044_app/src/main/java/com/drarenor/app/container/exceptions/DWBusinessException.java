/*
 * Checked exception that reports its error type as Business rather than the base class's System.
 */
package com.drarenor.app.container.exceptions;

public class DWBusinessException extends DWException {

    public DWBusinessException(){
    }
    
    public DWBusinessException(String message){
        super(message);
    }

    public DWBusinessException(String message, Throwable e){
        super(message, e);
    }

    @Override
    public String getErrorType(){
        return "Business";
    }
}
