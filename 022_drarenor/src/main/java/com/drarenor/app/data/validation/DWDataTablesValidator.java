/*
 * Bean Validation check for a DWDataSet. initialize turns the DWVDTable annotations into a map
 * from lower-cased table name to lower-cased allowed row states, and isValid passes that map to
 * the static check. The check first rejects the data set if any table name is empty or absent from
 * the map. It then goes table by table, collecting row states outside the allowed set from both
 * current and removed rows. Each failure replaces the default violation with a coded template plus
 * a message parameter listing the offending names or states, and the check stops at the first
 * failing table.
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

	/**
	 * Keys and set members are lower case, so lookups ignore case; the map is built once in
	 * initialize and read by every isValid call.
	 */
	private Map<String, Set<String>> allowedTables;
	
	/**
	 * 驗證註解的使用方式
	 * 
	 * 1.如果採用 name 屬性的指定，請勿使用兩次以上
	 * 2.如果使用不同的table(name屬性值不要重複，比較不區分大小寫)，可以將其應用於一種註解的集合中
	 */
	@Override
	public void initialize(DWVDTables constraintAnnotation) {
		DWVDTable[] tables = constraintAnnotation.value();
		// Runs before the map is built, so an empty name raises IllegalArgumentException instead
		// of producing an empty key.
		validateParameters(tables);
		
		// toMap throws IllegalStateException on duplicate keys, so two tables whose names differ
		// only by case, such as "Order" and "ORDER", fail here.
		allowedTables = Arrays.stream(tables)
							  .collect(Collectors.toMap(item -> item.name().toLowerCase(), 
									         item -> Arrays.stream(item.operations()).map(o -> o == null ? null : o.toLowerCase()).collect(Collectors.toSet())));
	}

	@Override
	public boolean isValid(DWDataSet value, ConstraintValidatorContext context) {
		return isValid(allowedTables, value, context);
	}
	
	static void validateParameters(DWVDTable[] tables) {
		if(tables == null) {
			return;
		}
		Arrays.stream(tables).forEach(table -> validateParameters(table));
	}
	
	private static void validateParameters(DWVDTable table) {
		if(table == null) {
			return;
		}
		// StringUtils.isEmpty treats both null and "" as empty.
		if(StringUtils.isEmpty(table.name())) {
			throw new IllegalArgumentException("DWVDTable name is null or empty!");
		}
	}
	
	static boolean isValid(Map<String, Set<String>> allowedTables, DWDataSet value, ConstraintValidatorContext context) {
		boolean valid = true;
		// A null data set counts as valid.
		if (value == null) {
			return true;
		}
		// 不允許的 Table 名稱集合
		String[] tableNames = value.getTables().getNames();
		// Example: with allowed {"order"}, names ["Order", "item"] give {"item"}. Names are
		// collected in their original case for the message.
		Set<String> notAllowedNames = Arrays.stream(tableNames)
											.filter(name -> StringUtils.isEmpty(name) || !allowedTables.containsKey(name.toLowerCase()))
											.collect(Collectors.toSet());
		if(notAllowedNames.size()>0) {
			// The template wraps the ERROR_CODE value with suffix 1 in braces, so it is resolved
			// as a message key, and the offending names are exposed as the illegalTables
			// parameter.
			String errorTemplate = "{" + DWConstraintViolationException.ERROR_CODE + "_" + 1 + "}";
            HibernateConstraintValidatorContext hibernateContext = context.unwrap(HibernateConstraintValidatorContext.class);
            
            // disableDefaultConstraintViolation stops the annotation's own message from being
            // reported alongside this one.
            hibernateContext.addMessageParameter("illegalTables", notAllowedNames)
           				    .buildConstraintViolationWithTemplate( errorTemplate )
           				    .addConstraintViolation()
           				    .disableDefaultConstraintViolation()
        				    ;
            return false;
		}
		// key: Table Name , value: not allow state collection
		
		Iterator<DWDataTable> iterator = value.getTables().iterator();
		Map<String, Set<String>> notAllowedStates = new HashMap<>();
		// 比較不區分大小寫，所以 value 應該要全部轉換成比較值
		while(iterator.hasNext()) {
			DWDataTable table = iterator.next();
			// Cannot be null here, because the name check above already rejected any table missing
			// from the map.
			Set<String> allowedOperations = allowedTables.get(table.getName().toLowerCase());
			Set<String> invalidOperations = table.getRows().stream().map(r -> r.getState()).filter(state -> {
				// Rows with an empty state are skipped, and other states are compared in lower
				// case, so "Insert" passes when "insert" is allowed.
				if("".equalsIgnoreCase(state)) {
					// "" 視為任何操作都不符合
					return false;
				}
				return !allowedOperations.contains(state.toLowerCase());
			}).collect(Collectors.toSet());
			
			// 檢查移除的資料List
			Iterator<DWDataRow> iteratorOfRemovedRows = table.getRows().getIteratorOfRemovedRows();
			while(iteratorOfRemovedRows.hasNext()) {
				DWDataRow next = iteratorOfRemovedRows.next();
				String rowState = next.getState();
				// 不是 ow.DataRow.rowState_EMPTY 並且不在允許的範圍內
				if("".equalsIgnoreCase(rowState)) {
					continue;
				}
				if(!allowedOperations.contains(rowState.toLowerCase())) {
					invalidOperations.add(rowState);
				}
					
			}
			
			// Only the first table with bad states is reported; later tables are not examined.
			if(invalidOperations.size()>0) {
				String errorTemplate = "{" + DWConstraintViolationException.ERROR_CODE + "_" + 2 + "}";
	            HibernateConstraintValidatorContext hibernateContext = context.unwrap(HibernateConstraintValidatorContext.class);
	            
	            hibernateContext.addMessageParameter("illegalStates", invalidOperations)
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
