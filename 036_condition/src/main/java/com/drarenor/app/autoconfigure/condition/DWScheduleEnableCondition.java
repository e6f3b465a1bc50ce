/*
 * Spring condition for scheduling configuration, built on the two data-source checks: scheduling
 * needs either the dbEnabled setup or a default DWDao data source, and then a scheduleEnabled
 * value other than "false".
 */
package com.drarenor.app.autoconfigure.condition;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * 應用服務在Java Config配置入口，只有配置檔scheduleEnabled不為false才載入配置
 */
public class DWScheduleEnableCondition implements Condition {

	@Override
	public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata metadata) {
		return isScheduleEnabled(conditionContext.getEnvironment());
	}

	public static boolean isScheduleEnabled(Environment environment) {
        // 只有在DB配置正确或配置文件中有可使用的DWDao数据源时才可以正确配置
        boolean isDbEnable = DWDbEnableCondition.isDbEnabled(environment);
        boolean isDefaultDWDaoEnable = DWDefaultDWDaoEnableCondition.isEnabled(environment);
        if(!isDbEnable && !isDefaultDWDaoEnable){
        	return false;
		}
		// A missing scheduleEnabled defaults to "false"; any other value, even "no" or "0",
		// enables scheduling once a data source exists.
		String scheduleEnabled = environment.getProperty("scheduleEnabled", "false");
		return !scheduleEnabled.equalsIgnoreCase("false");
	}
}
