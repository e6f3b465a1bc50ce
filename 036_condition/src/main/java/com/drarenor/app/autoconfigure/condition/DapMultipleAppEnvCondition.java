/*
 * Spring condition that matches when dap.multiple-app-env parses as true, with the check also
 * exposed statically.
 */
package com.drarenor.app.autoconfigure.condition;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class DapMultipleAppEnvCondition implements Condition {

    @Override
    public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
        return isMultipleAppEnv(conditionContext.getEnvironment());
    }

    public static boolean isMultipleAppEnv(Environment environment) {
        // Boolean.parseBoolean accepts only "true" in any case; a missing key falls back to
        // "false", and text such as "yes" yields false.
        String multipleAppEnv = environment.getProperty("dap.multiple-app-env", "false");
        return Boolean.parseBoolean(multipleAppEnv);
    }
}
