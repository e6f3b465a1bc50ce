/*
 * Spring condition that matches when scheduling is enabled, per DWScheduleEnableCondition, and
 * org.quartz.jobStore.multiDataSources holds a real value. SingleScheduleModeCondition extends it
 * and inverts the mode test, so the two never match together.
 */
package com.drarenor.app.autoconfigure.condition;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class MultiScheduleModeCondition implements Condition {

    @Override
    public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
        Environment environment = conditionContext.getEnvironment();
        boolean multiScheduleMode = MultiScheduleModeCondition.isMultiScheduleMode(environment);
        boolean scheduleEnable = DWScheduleEnableCondition.isScheduleEnabled(conditionContext.getEnvironment());
        return scheduleEnable && multiScheduleMode;
    }


    public static boolean isMultiScheduleMode(Environment environment) {
        String multiDataSources = environment.getProperty("org.quartz.jobStore.multiDataSources", "");
        // The literal token "@org.quartz.jobStore.multiDataSources@", a missing key (defaulted to
        // ""), or blank text all mean single mode; anything else, e.g. "ds1,ds2", selects multi
        // mode.
        if ("@org.quartz.jobStore.multiDataSources@".equals(multiDataSources) || StringUtils.isBlank(multiDataSources)) {
            return false;
        }
        return true;
    }
}
