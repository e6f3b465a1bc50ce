/*
 * Base runtime exception for data errors in the 13 category. Every constructor that takes a code
 * first passes it through fixErrorCode, and the message-only constructors pass null, so they get
 * the category default. throwI18NException builds the message from a localized text looked up by
 * the code.
 */
package com.drarenor.app.data.exceptions;

import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.resource.DWResourceBundle;

public class DWDataException extends DWRuntimeException {

    private static final long serialVersionUID = 1L;
    public static String EC_PRIMARY_CATEGORY = "13";

    public DWDataException() {
        super();
    }

    public DWDataException(String errorCode, String errorMessage) {
        super(fixErrorCode(errorCode), errorMessage);
    }

    public DWDataException(String errorCode, String errorMessage, Throwable cause) {
        super(fixErrorCode(errorCode), errorMessage, cause);
    }

    public DWDataException(String errorMessage) {
        super(fixErrorCode(null), errorMessage);
    }

    public DWDataException(String errorMessage, Throwable cause) {
        super(fixErrorCode(null), errorMessage, cause);
    }

    /**
     * A null code becomes the category prefix plus 000, so 13 gives 13000; any other code passes
     * through unchanged.
     */
    static String fixErrorCode(String errorCode) {
        if (errorCode == null) {
            return EC_PRIMARY_CATEGORY + "000";
        }
        return errorCode;
    }

    /**
     * Always throws and never returns normally. The error code also serves as the resource key,
     * and params fill the localized text.
     */
    public static void throwI18NException(String errorCode,Object... params) {
        String message = DWResourceBundle.getString(errorCode,params);
        DWDataException exception  = new DWDataException(errorCode,message);
        throw exception;
    }
}
