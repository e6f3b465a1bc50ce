package com.drarenor.app.data.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

/**
 * A data set argument may only hold the named table, with rows in the given states (C/U/D).
 * Repeated for several tables, it is gathered into {@link DWVDTables}.
 */
@Documented
@Constraint(validatedBy = DWDataTableValidator.class)
@Target({ ElementType.PARAMETER, ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(DWVDTables.class)
public @interface DWVDTable {

	// Required; has no default, unlike DWVDQueryInfo's name.
	String name();

	// By default all three row states are allowed; list fewer to forbid the others, e.g. { "C" }
	// for inserts only.
	String[] operations() default { "C", "U", "D" };

	String message() default "";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};
}
