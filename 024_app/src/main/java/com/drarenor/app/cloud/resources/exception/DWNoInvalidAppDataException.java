/*
 * Business exception that only passes a message to DWBusinessException, for the case of no
 * configurable data.
 */
package com.drarenor.app.cloud.resources.exception;

import com.drarenor.app.container.exceptions.DWBusinessException;

/**
 * 沒有可以配置的資料異常
 */
public class DWNoInvalidAppDataException extends DWBusinessException {
    public DWNoInvalidAppDataException(String message) {
        super(message);
    }
}
