/*
 * Exception with error code 11004. Its message is looked up in the application resource bundle
 * using the module and service names.
 */
package com.drarenor.app.container.exceptions;

import com.drarenor.app.resource.DWApplicationMessageResourceBundleUtils;

/**
 * 找不到指定的Service
 */
public class DWServiceNotFoundException extends DWException {

    private final static String ERROR_CODE = "11004";

    @Override
    public String getErrorCode() {
        return ERROR_CODE;
    }

    /**
     * This form builds no message and stores no arguments here.
     */
    public DWServiceNotFoundException() {

    }

    /**
     * <p>使用指定的模組與服務名稱來組合錯誤訊息</p>
     * @param moduleName 模組名稱, 不能為null
     * @param serviceName 服務名稱, 不能為null
     */
    public DWServiceNotFoundException(String moduleName, String serviceName) {
        // createMessage runs first, so a null module or service name raises
        // IllegalArgumentException instead of building this exception.
        super(ERROR_CODE, createMessage(moduleName, serviceName),
                moduleName, serviceName);
    }

    /**
     * <p>使用指定的模組與服務名稱來組合錯誤訊息</p>
     * @param moduleName 模組名稱, 不能為null
     * @param serviceName 服務名稱, 不能為null
     * @return 例外錯誤訊息
     */
    private static String createMessage(String moduleName, String serviceName){
        if(moduleName == null) {
            throw new IllegalArgumentException();
        }
        else if(serviceName == null) {
            throw new IllegalArgumentException();
        }

        // The error code is the lookup key, and the module and service names fill the message
        // arguments in that order.
        return DWApplicationMessageResourceBundleUtils.getApplicationResourceBundle(ERROR_CODE, ERROR_CODE,
                new Object[] {moduleName, serviceName});
    }
}
