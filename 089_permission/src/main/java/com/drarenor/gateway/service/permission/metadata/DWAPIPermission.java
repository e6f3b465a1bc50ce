/*
 * Retained at runtime, so permission checks can read it by reflection; autoDeductMode defaults to
 * CONFIG, which leaves the deduction mode to configuration.
 */
package com.drarenor.gateway.service.permission.metadata;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标在订阅 API 的服务方法上: 呼叫前验证订阅 API 的服务权限
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DWAPIPermission {

    DWDeductCountMode autoDeductMode() default DWDeductCountMode.CONFIG;
}
