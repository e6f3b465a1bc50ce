package com.drarenor.app.log.operation.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注后跳过文件日志
 *
 * 1. 注解一个方法 跳过该方法的文件日志
 * 2. 注解实现类 跳过该类的文件日志
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface DWIgnoreFileLog {
}
