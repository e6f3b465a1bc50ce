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
 * A query info argument may only query the named table (every table when no name is given), with
 * at most maxPageSize rows a page (-1: no limit). Repeated, it is gathered into
 * {@link DWVDQueryInfos}.
 */
@Documented
@Constraint(validatedBy = DWQueryInfoValidator.class)
@Target({ ElementType.PARAMETER, ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(DWVDQueryInfos.class)
public @interface DWVDQueryInfo {

	// Empty means any table may be queried.
	String name() default "";

	// -1 lifts the limit; any other value caps the rows of one page.
	int maxPageSize() default -1;

	String message() default "";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};
}
