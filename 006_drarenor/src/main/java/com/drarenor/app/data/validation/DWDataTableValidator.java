/*
 * Validates a data set against a single DWVDTable annotation. It builds the same lowercased
 * table-to-operations map as DWDataTablesValidator and delegates to that class's shared static
 * checks.
 */
package com.drarenor.app.data.validation;

import com.drarenor.app.data.DWDataSet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class DWDataTableValidator implements ConstraintValidator<DWVDTable, DWDataSet> {

    private Map<String, Set<String>> allowedTables;

    @Override
    public void initialize(DWVDTable constraintAnnotation) {
        //参数验证
        DWVDTable[] tables = new DWVDTable[]{constraintAnnotation};
        // Wrapped in a one-element array so the shared check applies; an empty name throws
        // IllegalArgumentException during initialization.
        DWDataTablesValidator.validateParameters(tables);
        allowedTables = new HashMap<>();
        //把操作的值改为小写
        Set<String> operations = Arrays.stream(constraintAnnotation.operations()).map(o -> {
            // Null operation entries stay null in the set.
            return o == null? null : o.toLowerCase();
        }).collect(Collectors.toSet());
        allowedTables.put(constraintAnnotation.name().toLowerCase(), operations);
    }

    @Override
    public boolean isValid(DWDataSet value, ConstraintValidatorContext context) {
        return DWDataTablesValidator.isValid(allowedTables, value, context);
    }
}
