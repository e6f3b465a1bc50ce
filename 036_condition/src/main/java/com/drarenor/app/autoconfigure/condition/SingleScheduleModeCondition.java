/*
 * Condition for single-data-source scheduling: it matches when scheduling is enabled and the
 * multiDataSources check is false, the exact complement of the parent while scheduling is on.
 */
package com.drarenor.app.autoconfigure.condition;

import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class SingleScheduleModeCondition extends MultiScheduleModeCondition {

    @Override
    public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
        Environment environment = conditionContext.getEnvironment();
        boolean multiScheduleMode = MultiScheduleModeCondition.isMultiScheduleMode(environment);
        boolean scheduleEnable = DWScheduleEnableCondition.isScheduleEnabled(conditionContext.getEnvironment());
        // With scheduling on and multiDataSources blank, this returns true while the parent
        // returns false.
        return scheduleEnable && !multiScheduleMode;
    }

}
