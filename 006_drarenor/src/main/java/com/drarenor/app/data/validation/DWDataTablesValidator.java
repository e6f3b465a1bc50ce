/*
 * Checks that a data set touches only tables named in a repeated DWVDTable annotation, and only
 * with the row states each table allows. initialize builds a map from lowercased table name to
 * lowercased allowed states. The static isValid, shared with DWDataTableValidator, first rejects
 * unknown table names, then scans each table's live and removed rows for states outside its set.
 * Each failure replaces the default message with a template built from
 * DWConstraintViolationException.ERROR_CODE plus a suffix, together with a named message
 * parameter.
 */
package com.drarenor.app.data.validation;

import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataTable;
import com.drarenor.app.validation.DWConstraintViolationException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.hibernate.validator.constraintvalidation.HibernateConstraintValidatorContext;
import org.springframework.util.StringUtils;

public class DWDataTablesValidator implements ConstraintValidator<DWVDTables, DWDataSet> {

    private Map<String, Set<String>> allowedTables;

    @Override
    public void initialize(DWVDTables constraintAnnotation) {
        // Collectors.toMap throws IllegalStateException if two annotations share a name after
        // lowercasing, for example "Order" and "ORDER".
        DWVDTable[] tables = constraintAnnotation.value();
        //参数验证
        DWDataTablesValidator.validateParameters(tables);
        //把操作的值改为小写
        allowedTables = Arrays.stream(tables).collect(Collectors.toMap(
                item -> item.name().toLowerCase(),
                item -> Arrays.stream(item.operations()).map(o -> {
                            return o == null? null : o.toLowerCase();
                        }).collect(Collectors.toSet())));
    }


    @Override
    public boolean isValid(DWDataSet value, ConstraintValidatorContext context) {
        return isValid(allowedTables, value, context);
    }

    /**
     * Null arrays and null entries are skipped; only a null or empty name is rejected.
     */
    static void validateParameters(DWVDTable [] tables){
        if(tables == null){
            return;
        }
        Arrays.stream(tables).forEach(table -> {
            validateParameters(table);
        });
    }

    private static void validateParameters(DWVDTable table){
        if(table == null){
            return;
        }
        if(StringUtils.isEmpty(table.name())){
            throw new IllegalArgumentException("DWVDTable name is null or empty!");
        }
    }

    static boolean isValid(Map<String, Set<String>> allowedTables, DWDataSet value,
                                   ConstraintValidatorContext context) {
        boolean valid = true;
        //值为空时不验证
        if(value == null) {
            // A null data set passes without any check.
            return true;
        }
        //验证操作的表格或者状态
        String[] tableNames = value.getTables().getNames();
        // Names are lowercased to match the keys built in initialize, and empty names are always
        // rejected. For example, allowed {"order"} with tables "Order" and "Item" collects
        // {"Item"}.
        Set<String> notAllowedNames = Arrays.stream(tableNames).filter(name -> StringUtils.isEmpty(name) || !allowedTables.containsKey(name.toLowerCase())).collect(Collectors.toSet());
        //检查所有的table的名字是否是操作允许的
        if(notAllowedNames.size() >0){
            //组装错误讯息模版
            String errorTemplate = "{" + DWConstraintViolationException.ERROR_CODE + "_1" + "}";
            // Unwrapping to the Hibernate context is needed to add the illegalTables parameter for
            // the message template. Disabling the default violation leaves only this message.
            HibernateConstraintValidatorContext hibernateConstraintValidatorContext = context.unwrap(HibernateConstraintValidatorContext.class);
            hibernateConstraintValidatorContext
                    .addMessageParameter("illegalTables", notAllowedNames)
                    .buildConstraintViolationWithTemplate(errorTemplate).addConstraintViolation().disableDefaultConstraintViolation();
            return false;
        }
        //检查允许的操作状态是否合法
        Iterator<DWDataTable> iterator = value.getTables().iterator();
        Map<String, DWDataTable> tablesValue = new HashMap<>();
        while (iterator.hasNext()) {
            DWDataTable table = iterator.next();
            //检查有操作的table
            Set<String> allowedOperations = allowedTables.get(table.getName().toLowerCase());
            Set<String> invalidOperations =
                    table.getRows().stream().map(r -> r.getState()).filter(state -> {
                        // Rows with an empty state are ignored. Other states are lowercased for
                        // the lookup but collected in their original case: with allowed {"c","u"},
                        // a row in state "D" yields {"D"}.
                        if("".equalsIgnoreCase(state)){
                            return false;
                        }else {
                            return !allowedOperations.contains(state.toLowerCase());
                        }
                    }).collect(Collectors.toSet());
            //检查已删除数据列的操作状态
            Iterator<DWDataRow> iteratorOfRemovedRows = table.getRows().getIteratorOfRemovedRows();
            while (iteratorOfRemovedRows.hasNext()){
                String rowState = iteratorOfRemovedRows.next().getState();
                if(!"".equalsIgnoreCase(rowState)&&!allowedOperations.contains(rowState.toLowerCase())){
                    invalidOperations.add(rowState);
                }
            }

            if(invalidOperations.size()>0) {
                //自定义我们的Message
                String errorTemplate = "{" + DWConstraintViolationException.ERROR_CODE + "_2" + "}";
                HibernateConstraintValidatorContext hibernateConstraintValidatorContext = context.unwrap(HibernateConstraintValidatorContext.class);
                hibernateConstraintValidatorContext
                        .addMessageParameter("illegalStates", invalidOperations)
                        .buildConstraintViolationWithTemplate(errorTemplate).addConstraintViolation().disableDefaultConstraintViolation();
                // Returns on the first table with illegal states, so later tables are not
                // reported.
                return false;
            }
        }
        return true;
    }
}
