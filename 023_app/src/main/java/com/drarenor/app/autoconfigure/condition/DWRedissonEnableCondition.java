/*
 * Spring condition that matches only when the enableRedisson property equals "true", ignoring
 * case; an absent property or any other value gives false.
 */
package com.drarenor.app.autoconfigure.condition;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class DWRedissonEnableCondition implements Condition {
    @Override
    public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
        String enableRedisson = conditionContext.getEnvironment().getProperty("enableRedisson");
        boolean result = false;
        // Calling equalsIgnoreCase on the literal means a null property returns false instead of
        // throwing.
        if ("true".equalsIgnoreCase(enableRedisson)) {
            result = true;
        }
        return result;
    }
}
