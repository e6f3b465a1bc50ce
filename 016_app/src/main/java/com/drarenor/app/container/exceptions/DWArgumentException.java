/*
 * Builds a business exception that points at the input to fix: every constructor calls the
 * matching parent constructor, then stores the focus target under the "focusTarget" key of the
 * instructors map.
 */
package com.drarenor.app.container.exceptions;

/**
 * 非法引數異常（一般用來顯示於前端、具商業意義或可自行修正錯誤的異常）
 */
public class DWArgumentException extends DWBusinessException {

    public DWArgumentException() {
        super();
        addDefaultInstructor(null);
    }

    public DWArgumentException(String focusTarget, String message) {
        super(message);
        addDefaultInstructor(focusTarget);
    }

    public DWArgumentException(String focusTarget, String message, Throwable e) {
        super(message, e);
        addDefaultInstructor(focusTarget);
    }

    public DWArgumentException(String focusTarget, String message, Throwable e,
            boolean enableSuppression, boolean writableStackTrace) {
        super(message, e, enableSuppression, writableStackTrace);
        addDefaultInstructor(focusTarget);
    }


    /**
     * Runs after super(...) and creates the map on demand; a null target is still stored, because
     * HashMap accepts null values.
     */
    private void addDefaultInstructor(String focusTarget) {
        getInstructors().put("focusTarget", focusTarget);
    }

}
