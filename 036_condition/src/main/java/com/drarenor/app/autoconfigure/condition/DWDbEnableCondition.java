/*
 * Spring condition that passes only when the dbEnabled property is "true", ignoring case, and at
 * least one of dbUrl or dbUrlHost holds non-blank text. The static helpers need only an
 * Environment, so other conditions, such as the schedule check, can reuse the same test.
 */
package com.drarenor.app.autoconfigure.condition;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * 应用在Java Config配置入口，只有在配置文件dbEnabled=true且指定了数据源时才会载入配置
 */
public class DWDbEnableCondition implements Condition {
    @Override
    public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata metadata) {
        boolean isDbEnabled = DWDbEnableCondition.isDbEnabled(conditionContext.getEnvironment());
        boolean isDbUrlEmpty = DWDbEnableCondition.isDbUrlEmpty(conditionContext.getEnvironment());
        return isDbEnabled && !isDbUrlEmpty;
    }

    public static boolean isDbEnabled(Environment environment) {
        String scheduleEnabled = environment.getProperty("dbEnabled");
        boolean isDbUrlEmpty = DWDbEnableCondition.isDbUrlEmpty(environment);
        return "true".equalsIgnoreCase(scheduleEnabled) && !isDbUrlEmpty;
    }

    /**
     * Blank means null or whitespace only, and both keys must be blank for true, so setting just
     * dbUrlHost, e.g. "db1", counts as a data source.
     */
    public static boolean isDbUrlEmpty(Environment environment){
        String dbUrl = environment.getProperty("dbUrl");
        String dbUrlHost = environment.getProperty("dbUrlHost");
        return (dbUrl == null || dbUrl.trim().equals("")) && (dbUrlHost == null || dbUrlHost.trim().equals(""));
    }
}
