/*
 * Spring Condition that passes only when the property dap.dwlog.operation.enabled reads true,
 * ignoring case; its static check can also be called directly with any Environment, outside of
 * condition evaluation.
 */
package com.drarenor.app.log.operation.autoconfigure.condition;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * 只有在配置文件 dap.dwlog.operation.enabled=true 时才载入操作日志配置
 */
public class DWLogOperationCondition implements Condition {

    @Override
    public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata metadata) {
        return isLogOperationEnabled(conditionContext.getEnvironment());
    }

    /**
     * "true" ignoring case; any other value, or a missing key, gives false.
     */
    public static boolean isLogOperationEnabled(Environment environment) {
        return "true".equalsIgnoreCase(environment.getProperty("dap.dwlog.operation.enabled"));
    }
}
