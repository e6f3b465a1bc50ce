/*
 * Spring condition that matches only when distributed scheduling is enabled and the node is not
 * set as the simple master; either property defaults to false when absent.
 */
package com.drarenor.app.autoconfigure.condition;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class DWDistributeScheduleCondition implements Condition {
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        Environment environment = context.getEnvironment();
        String distributedScheduleEnable = environment.getProperty("distributedScheduleEnable", "false");
        String isSimpleMaster = environment.getProperty("distributedScheduleSimpleMaster", "false");
        // Boolean.parseBoolean accepts only "true" in any case, so enable=true with
        // simpleMaster=true gives false.
        return Boolean.parseBoolean(distributedScheduleEnable) && !Boolean.parseBoolean(isSimpleMaster);
    }
}
