/*
 * Container of repeated DWVDQueryInfo constraints, which DWQueryInfosValidator checks together.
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
 * The tables a query info argument may query.
 */
@Documented
@Constraint(validatedBy = DWQueryInfosValidator.class)
@Target({ ElementType.PARAMETER, ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface DWVDQueryInfos {

	// Java gathers here every DWVDQueryInfo written more than once on the same element, in the
	// order written.
	DWVDQueryInfo[] value();

	String message() default "";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};
}
