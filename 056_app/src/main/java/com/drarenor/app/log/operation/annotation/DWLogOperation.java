/*
 * Declares an annotation kept at runtime for methods, holding a description, a type, and two flags
 * for logging SQL and errors that both default to true.
 */
package com.drarenor.app.log.operation.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DWLogOperation {
    String desc() default "";
    String type() default "";

    boolean logSql() default true;
    boolean logError() default true;
}
