/*
 * Marks a method offered as an EAI service under its id; runtime retention lets the id be read by
 * reflection while running.
 */
package com.drarenor.app.service.eai;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * EAI 服务: 以 EAI 服务代码(id)对外提供的服务方法
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EAIService {

    String id();
}
