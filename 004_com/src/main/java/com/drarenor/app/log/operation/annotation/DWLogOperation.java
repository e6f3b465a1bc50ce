/*
 * Marks a method for operation logging. Its attributes carry the description, type, menu and
 * status to record, plus two flags, both true by default, choosing whether SQL steps and errors
 * are also written.
 */
package com.drarenor.app.log.operation.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DWLogOperation {
    /**
     * 日志描述
     * @return
     */
    String desc() default "";

    /**
     * 操作类型
     * @return
     */
    String type() default "";

    /**
     * 菜单名称
     * @return
     */
    String menu() default "";

    /**
     * 执行状态
     * @return
     */
    int status() default 1;

    /**
     * 日志执行过程中是否需要写入sql执行过程
     */
    boolean logSql() default true;

    /**
     * 日志执行过程中是否需要写入错误信息
     */
    boolean logError() default true;

}
