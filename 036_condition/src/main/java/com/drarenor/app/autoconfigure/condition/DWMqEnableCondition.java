/*
 * Spring condition that loads its configuration only when dwMqEnabled equals "true", ignoring
 * case; the static check serves callers holding an Environment.
 */
package com.drarenor.app.autoconfigure.condition;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * 應用服務在Java Config配置入口，只有配置檔dwMqEnabled=true才載入配置
 */
public class DWMqEnableCondition implements Condition {

    @Override
    public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
        return isMqEnabled(conditionContext.getEnvironment());
    }

    public static boolean isMqEnabled(Environment environment) {
        // A missing key defaults to "false", so the comparison never sees null; values like "yes"
        // or "1" count as disabled.
        String dwMqEnabled = environment.getProperty("dwMqEnabled", "false");
        return dwMqEnabled.equalsIgnoreCase("true");
    }

}
