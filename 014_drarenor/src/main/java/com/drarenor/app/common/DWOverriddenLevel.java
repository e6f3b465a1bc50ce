/*
 * Runtime-retained annotation for types that carries an integer level, one of four named constants
 * from 0 to 3; if no value is given, it is STANDARD.
 */
package com.drarenor.app.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DWOverriddenLevel {

    public static final int STANDARD = 0;

    public static final int INDUSTRY = 1;

    public static final int CUSTOMIZATION = 2;

    public static final int CLIENT = 3;

    public int value() default STANDARD;

}
