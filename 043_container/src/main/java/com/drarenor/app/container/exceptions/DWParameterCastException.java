/*
 * Exception with error code 11006 that keeps the underlying cause. DWMethod.invoke raises it when
 * a parameter value cannot be produced for its declared type.
 */
package com.drarenor.app.container.exceptions;

import com.drarenor.app.resource.DWApplicationMessageResourceBundleUtils;

/**
 * 運行時參數轉型錯誤
 */
public class DWParameterCastException extends DWException {

    private final static String ERROR_CODE = "11006";

    @Override
    public String getErrorCode() {
        return ERROR_CODE;
    }

    public DWParameterCastException() {

    }

    /**
     * <p>使用指定的參數名稱與參數型別來組合錯誤訊息</p>
     * @param parameterName 參數名稱, 不能為null
     * @param parameterType 參數型別, 不能為null
     * @param ex 原生例外
     */
    public DWParameterCastException(String parameterName, Class<?> parameterType, Throwable ex) {
        // createMessage rejects a null type before parameterType.getName() runs here, so the
        // caller gets IllegalArgumentException rather than NullPointerException. The original
        // failure is kept as the cause.
        super(ERROR_CODE, createMessage(parameterName, parameterType), ex,
                parameterName, parameterType.getName());
    }

    /**
     * <p>使用指定的參數名稱與參數型別來組合錯誤訊息</p>
     * @param parameterName 參數名稱, 不能為null
     * @param parameterType 參數型別, 不能為null
     * @return 例外錯誤訊息
     */
    private static String createMessage(String parameterName, Class<?> parameterType) {
        // Either null argument raises IllegalArgumentException, so the exception is never built.
        if(parameterName == null) {
            throw new IllegalArgumentException();
        }
        else if(parameterType == null) {
            throw new IllegalArgumentException();
        }

        // The type is given to the message as its fully qualified class name, such as
        // java.lang.Integer.
        return DWApplicationMessageResourceBundleUtils.getApplicationResourceBundle(ERROR_CODE, ERROR_CODE,
                new Object[] {parameterName, parameterType.getName()});
    }
}
