/*
 * Runtime retention lets path and method be read by reflection. When left unset, path is empty and
 * the method list holds only GET.
 */
package com.drarenor.app.service.restful;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * RESTful 服务的路径: 标在接口上为服务路径, 标在方法上为方法路径(接在服务路径之后)与其 HTTP 方法
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface DWRequestMapping {

	String path() default "";

	DWRequestMethod[] method() default { DWRequestMethod.GET };
}
