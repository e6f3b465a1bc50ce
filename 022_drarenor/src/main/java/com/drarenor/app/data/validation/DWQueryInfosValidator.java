/*
 * Bean Validation check for a DWQueryInfo against the DWVDQueryInfo entries kept from the
 * annotation. isValid picks the entry for the query's table: a single entry with no name applies
 * to every table, and otherwise an entry's name must match the table name, ignoring case. It then
 * rejects a pageable query whose page size exceeds that entry's maxPageSize, where a negative
 * maxPageSize means no limit.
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

	/**
	 * Kept in the annotation's declaration order, because the matching below takes the first entry
	 * whose name fits.
	 */
	private DWVDQueryInfo[] vdQueryInfos;
	
	/**
	 * 驗證註解的使用方式
	 * 
	 * 1.無
	 * 2.可將其應用於一種註解的集合中
	 */
	@Override
	public void initialize(DWVDQueryInfos constraintAnnotation) {
		DWVDQueryInfo[] vdQueryInfos = constraintAnnotation.value();
		for (DWVDQueryInfo vdQueryInfo : vdQueryInfos) {
			validateParameters(vdQueryInfo);
		}
		this.vdQueryInfos = vdQueryInfos;
	}

	@Override
	public boolean isValid(DWQueryInfo value, ConstraintValidatorContext context) {
		return isValid(vdQueryInfos, value, context);
	}
	
	static void validateParameters(DWVDQueryInfo queryInfo) {
		// 無法驗證
		// 1. 有可能設定 maxPageSize
		// 2. 有可能需要設定 tableName , 也有可能不設定
	}

	static boolean isValid(DWVDQueryInfo[] vdQueryInfos, DWQueryInfo value, ConstraintValidatorContext context) {
		// The query's table name decides which annotation entry applies.
		String inputTableName = value.getTableName();
		// 先確認是否有符合的 table 名稱
		// 採用單一DWVDQueryInfo時，沒有指定name屬性(或是指定為空字串)，表示要套用於每個資料表
		DWVDQueryInfo mappingVDQueryInfo;
		// Only a lone unnamed entry acts as a wildcard. When there are several entries, an unnamed
		// one never matches a non-empty table name.
		if(vdQueryInfos.length == 1 && (vdQueryInfos[0].name() == null || vdQueryInfos[0].name().length() == 0)) {
			mappingVDQueryInfo = vdQueryInfos[0];
		} else {
			// Example: with entries named "A" and "b", table "B" selects "b", while table "c"
			// matches none and produces the violation with suffix 3.
			mappingVDQueryInfo = Arrays.stream(vdQueryInfos).filter(vdQueryInfo -> inputTableName.equalsIgnoreCase(vdQueryInfo.name())).findFirst().orElse(null);
			if(mappingVDQueryInfo == null) {
				String errorTemplate = "{" + DWConstraintViolationException.ERROR_CODE + "_" + 3 + "}";
	            HibernateConstraintValidatorContext hibernateContext = context.unwrap(HibernateConstraintValidatorContext.class);
	            
		        hibernateContext.addMessageParameter("illegalTables", inputTableName)
				    			.buildConstraintViolationWithTemplate( errorTemplate )
				    			.addConstraintViolation()
				    			.disableDefaultConstraintViolation()
				    			;
		        return false;
			}
		}
		
    	// Example: with maxPageSize 50, a pageable query with page size 51 fails with suffix 4.
    	// Page size 50 passes, as does any DWQueryInfo that is not pageable.
    	if(mappingVDQueryInfo.maxPageSize()>-1 && value instanceof DWPagableQueryInfo) {
    		DWPagableQueryInfo pageableInfo = (DWPagableQueryInfo)value;
    		if(pageableInfo.getPageSize()>mappingVDQueryInfo.maxPageSize()) {
    			String errorTemplate = "{" + DWConstraintViolationException.ERROR_CODE + "_" + 4 + "}";
    	        HibernateConstraintValidatorContext hibernateContext = context.unwrap(HibernateConstraintValidatorContext.class);
    	        
    	        // The message parameter carries the allowed maximum, not the requested page size.
    	        hibernateContext.addMessageParameter("illegalPageSize", mappingVDQueryInfo.maxPageSize())
    	        				.buildConstraintViolationWithTemplate( errorTemplate )
    	        			    .addConstraintViolation()
    	        				.disableDefaultConstraintViolation()
    	       				    ;
    	        return false;
    		}
    	}
    	return true;
	}
}
