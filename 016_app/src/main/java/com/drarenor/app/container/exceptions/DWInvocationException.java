/*
 * Abstract checked exception for call results: each subclass decides how getEntity turns the
 * response it holds into an object, requested either by a reflective Type, which can describe
 * generic targets, or by a plain Class.
 */
package com.drarenor.app.container.exceptions;

import java.lang.reflect.Type;

/**
 * 呼叫異常（一般用於作為同步或非同步呼叫服務接收結果物件之回應）<br>
 */
public abstract class DWInvocationException extends Exception {

    public DWInvocationException() {
        super();
    }

    public DWInvocationException(String message, Throwable cause) {
        super(message, cause);
    }

    /*
     * 使用該方法建構結果物件<br>
     * 
     * @param <T>
     */
    public abstract <T> T getEntity(Type type);

    /**
     * 使用該方法建構結果物件<br>
     * 
     * @param <T>
     */
    public abstract <T> T getEntity(Class<T> clazz);

}
