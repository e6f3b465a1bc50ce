/*
 * Validates a query info against a single DWVDQueryInfo annotation by wrapping it in a one-element
 * array for DWQueryInfosValidator's shared check, so an annotation with an empty name applies to
 * any table.
 */
package com.drarenor.app.data.validation;

import com.drarenor.app.dao.DWQueryInfo;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class DWQueryInfoValidator implements ConstraintValidator<DWVDQueryInfo, DWQueryInfo> {
    private DWVDQueryInfo vdQueryInfo;
    @Override
    public void initialize(DWVDQueryInfo queryInfo) {
       this.vdQueryInfo = queryInfo;
       DWQueryInfosValidator.validateParameters(this.vdQueryInfo);
    }

    @Override
    public boolean isValid(DWQueryInfo value, ConstraintValidatorContext context) {
        return DWQueryInfosValidator.isValid(new DWVDQueryInfo[]{this.vdQueryInfo},value, context);
    }
}
