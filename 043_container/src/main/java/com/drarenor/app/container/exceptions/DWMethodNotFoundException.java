/*
 * Exception with error code 11005. Its message and stored arguments are the module, service and
 * method names plus the comma-joined parameter names.
 */
package com.drarenor.app.container.exceptions;

import com.drarenor.app.container.DWParameters;
import com.drarenor.app.resource.DWApplicationMessageResourceBundleUtils;

/**
 * 找不到指定的Method
 */
public class DWMethodNotFoundException extends DWException {

    private final static String ERROR_CODE = "11005";

    @Override
    public String getErrorCode() {
        return ERROR_CODE;
    }

    public DWMethodNotFoundException() {

    }

    /**
     * <p>使用指定的模組與服務名稱與參數名稱來組合錯誤訊息</p>
     * @param moduleName 模組名稱, 不能為null
     * @param serviceName 服務名稱, 不能為null
     * @param parameters 參數集合, 不能為null
     */
    public DWMethodNotFoundException(String moduleName, String serviceName, String methodName, DWParameters parameters) {
        // createMessage is evaluated first, so a null parameters object raises
        // IllegalArgumentException before getNames is called. Example: names [x, y] become "x,y".
        super(ERROR_CODE, createMessage(moduleName, serviceName, methodName, parameters),
                moduleName, serviceName, methodName, String.join(",", parameters.getNames()));
    }

    /**
     * <p>使用指定的模組與服務名稱與參數名稱來組合錯誤訊息</p>
     * @param moduleName 模組名稱, 不能為null
     * @param serviceName 服務名稱, 不能為null
     * @param parameters 參數集合, 不能為null
     * @return 例外錯誤訊息
     */
    private static String createMessage(String moduleName, String serviceName, String methodName, DWParameters parameters) {
        // Checks run in argument order, so only the first null argument is reported.
        if(moduleName == null) {
            throw new IllegalArgumentException();
        }
        else if(serviceName == null) {
            throw new IllegalArgumentException();
        }
        else if(methodName == null)
        {
            throw new IllegalArgumentException();
        }
        else if(parameters == null) {
            throw new IllegalArgumentException();
        }

        // The error code is the bundle key; an empty name list joins to an empty string.
        return DWApplicationMessageResourceBundleUtils.getApplicationResourceBundle(ERROR_CODE, ERROR_CODE,
                new Object[] {
                        moduleName, serviceName, methodName, String.join(",", parameters.getNames())
                });
    }
}
