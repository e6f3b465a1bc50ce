/*
 * Container of repeated DWVDTable constraints, which DWDataTablesValidator checks together.
 */
package com.drarenor.app.data.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

/**
 * The tables (and their row states) a data set argument may hold.
 */
@Documented
@Constraint(validatedBy = DWDataTablesValidator.class)
@Target({ ElementType.PARAMETER, ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface DWVDTables {

	// Java gathers here every DWVDTable written more than once on the same element, in the order
	// written.
	DWVDTable[] value();

	String message() default "";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};
}
