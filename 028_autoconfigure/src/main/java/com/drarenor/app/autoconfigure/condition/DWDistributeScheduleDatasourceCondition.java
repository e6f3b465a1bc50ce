/*
 * Spring condition that matches only when distributed scheduling is enabled and the node is also
 * marked as a worker.
 */
package com.drarenor.app.autoconfigure.condition;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class DWDistributeScheduleDatasourceCondition implements Condition {
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        Environment environment = context.getEnvironment();
        // No default is passed, so a missing property yields null, which Boolean.parseBoolean
        // turns into false rather than throwing.
        boolean distributedScheduleEnable = Boolean.parseBoolean(environment.getProperty("distributedScheduleEnable"));
        boolean distributedScheduleWorker = Boolean.parseBoolean(environment.getProperty("distributedScheduleWorker"));

        return distributedScheduleEnable && distributedScheduleWorker;
    }
}
