/*
 * Reports an action attempted on an object that does not belong to the given owner, with error
 * code 13005.
 */
package com.drarenor.app.data.exceptions;

public class DWDataInvalidOperationException extends DWDataException {

    private static final long serialVersionUID = 1L;

    @Override
    public String getErrorCode() {
        return "13005";
    }

    public DWDataInvalidOperationException() {
        super();
    }

    public DWDataInvalidOperationException(Object owner, Object target, String action) {
        super(createMessage(owner, target, action));
    }

    /**
     * Uses simple class names, not values, and the literal null for a null argument. For example,
     * owner ArrayList, target String and action remove yield The [String] is not belong to this
     * [ArrayList], [remove] is invalid!
     */
    private static String createMessage(Object owner, Object target, String action) {
        String ownerName = owner == null ? "null" : owner.getClass().getSimpleName();
        String targetName = target == null ? "null" : target.getClass().getSimpleName();
        String errorMessage = String.format("The [%s] is not belong to this [%s], [%s] is invalid!",
                targetName, ownerName, action);
        return errorMessage;
    }
    
}
