/*
 * Checks a query against a list of DWVDQueryInfo settings. It picks the setting for the query's
 * table and reports a table with no setting, then enforces that setting's maximum page size on
 * pageable queries. Violations replace the default message with an ERROR_CODE-based template and a
 * named parameter.
 */
package com.drarenor.app.data.validation;

import com.drarenor.app.dao.DWPagableQueryInfo;
import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.validation.DWConstraintViolationException;

import java.util.Arrays;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.hibernate.validator.constraintvalidation.HibernateConstraintValidatorContext;

public class DWQueryInfosValidator implements ConstraintValidator<DWVDQueryInfos, DWQueryInfo> {

    private DWVDQueryInfo[] vdQueryInfos;
    @Override
    public void initialize(DWVDQueryInfos queryInfos) {
        DWVDQueryInfo[] dwVDQueryInfos = queryInfos.value();
        for(DWVDQueryInfo queryInfo : dwVDQueryInfos) {
            DWQueryInfosValidator.validateParameters(queryInfo);
        }
        this.vdQueryInfos = dwVDQueryInfos;
    }

    @Override
    public boolean isValid(DWQueryInfo value, ConstraintValidatorContext context) {
        return DWQueryInfosValidator.isValid(this.vdQueryInfos,value, context);
    }

    /**
     * Called from both validators' initialize methods; it performs no check, so any setting is
     * accepted.
     */
    static void validateParameters(DWVDQueryInfo queryInfo){
        //目前不做参数检查
        return;
    }
    static boolean isValid(DWVDQueryInfo[] vdQueryInfos,DWQueryInfo value,
                           ConstraintValidatorContext context){
        // A lone setting with a null or empty name matches any table. Otherwise the first setting
        // whose name equals the table name, ignoring case, is used: with settings "order" and
        // "item", table "ORDER" picks "order".
        String inputTableName = value.getTableName();
        DWVDQueryInfo mappingVDQueryInfo;
        //只有一个且未指定表名的配置 直接使用
        if(vdQueryInfos.length ==1
                && (vdQueryInfos[0].name() == null|| vdQueryInfos[0].name().length() == 0)){
            mappingVDQueryInfo =vdQueryInfos[0];
        }else {
            mappingVDQueryInfo = Arrays.stream(vdQueryInfos).filter(vdQueryInfo -> inputTableName.equalsIgnoreCase(vdQueryInfo.name())).findFirst().orElse(null);
            if(mappingVDQueryInfo == null) {
                //如果没有找到这个表名 准备报错 先给模版
                String errorTemplate = "{" + DWConstraintViolationException.ERROR_CODE + "_3" + "}";
                // With no matching setting, the table name goes into the illegalTables parameter
                // and validation fails.
                HibernateConstraintValidatorContext hibernateConstraintValidatorContext = context.unwrap(HibernateConstraintValidatorContext.class);
                hibernateConstraintValidatorContext
                        .addMessageParameter("illegalTables", inputTableName)
                        .buildConstraintViolationWithTemplate(errorTemplate).addConstraintViolation().disableDefaultConstraintViolation();
                return false;
            }
        }
        //验证最大分页是否合法
        if(mappingVDQueryInfo.maxPageSize() >-1 && value instanceof DWPagableQueryInfo) {
            DWPagableQueryInfo pageableInfo = (DWPagableQueryInfo) value;
            // A negative maxPageSize such as -1 disables the limit, and only DWPagableQueryInfo
            // values are checked. The size may equal the limit: with a limit of 100, a size of 100
            // passes but 101 fails, reporting 100 as illegalPageSize.
            if(pageableInfo.getPageSize() > mappingVDQueryInfo.maxPageSize()) {
                String errorTemplate = "{" + DWConstraintViolationException.ERROR_CODE + "_4" + "}";
                HibernateConstraintValidatorContext hibernateConstraintValidatorContext = context.unwrap(HibernateConstraintValidatorContext.class);
                hibernateConstraintValidatorContext
                        .addMessageParameter("illegalPageSize", mappingVDQueryInfo.maxPageSize())
                        .buildConstraintViolationWithTemplate(errorTemplate).addConstraintViolation().disableDefaultConstraintViolation();
                return false;
            }
        }
        return true;
    }
}
