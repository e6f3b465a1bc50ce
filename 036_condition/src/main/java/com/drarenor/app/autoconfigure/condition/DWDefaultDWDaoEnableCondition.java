/*
 * Spring condition for beans tied to the default DWDao data source. It passes when dbEnabled is
 * "true", ignoring case, and dap.dwdao.default.datasource.url or its .host variant is non-blank.
 * The static methods need only an Environment, so the schedule condition calls them too.
 */
package com.drarenor.app.autoconfigure.condition;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * 用于判断是否需要注入和数据库相关的类
 */
public class DWDefaultDWDaoEnableCondition implements Condition {

    @Override
    public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata metadata) {
        return DWDefaultDWDaoEnableCondition.isEnabled(conditionContext.getEnvironment());
    }

    public static boolean isEnabled(Environment environment){
        String scheduleEnabled = environment.getProperty("dbEnabled");
        boolean isDbUrlEmpty = DWDefaultDWDaoEnableCondition.isUrlEmpty(environment);
        return "true".equalsIgnoreCase(scheduleEnabled) && !isDbUrlEmpty;
    }

    /**
     * Returns true only when both keys are missing or whitespace-only; one filled key is enough to
     * count as a data source.
     */
    public static boolean isUrlEmpty(Environment environment){
        String datasourceUrl = environment.getProperty("dap.dwdao.default.datasource.url");
        String datasourceUrlHost = environment.getProperty("dap.dwdao.default.datasource.url.host");
        return (datasourceUrl == null || datasourceUrl.trim().equals("")) && (datasourceUrlHost == null || datasourceUrlHost.trim().equals(""));
    }
}
