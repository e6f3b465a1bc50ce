/*
 * Spring condition that matches only when leaderElectionScheduleEnabled is true, with a missing
 * property read as false.
 */
package com.drarenor.app.autoconfigure.condition;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class DWLeaderElectionScheduleCondition implements Condition {
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        Environment environment = context.getEnvironment();
        String leaderElectionScheduleEnabled = String.valueOf(environment.getProperty("leaderElectionScheduleEnabled", "false"));
        // The match ignores case, so "TRUE" matches while "1" or "yes" do not.
        if ("true".equalsIgnoreCase(leaderElectionScheduleEnabled)) {
            return true;
        }
        return false;
    }
}
