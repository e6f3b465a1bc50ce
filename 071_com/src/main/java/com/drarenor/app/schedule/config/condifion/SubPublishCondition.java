/*
 * Allows a bean to be registered only when two application properties are both true. A missing
 * property counts as false.
 */
package com.drarenor.app.schedule.config.condifion;

import com.drarenor.app.common.DWApplicationConfigUtils;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * 作为generic Redis publish通道方式分发Redis存储消息功能判断
 */
public class SubPublishCondition implements Condition {

	/**
	 * 判断是否开启publish功能：$distributedScheduleEnable=true && $distributedScheduleWorker=true
	 */
	@Override
	public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
		String distributedScheduleEnable = DWApplicationConfigUtils.getProperty("distributedScheduleEnable","false");
		String distributedScheduleWorker = DWApplicationConfigUtils.getProperty("distributedScheduleWorker","false");
		// Boolean.parseBoolean ignores case and returns false for any other text, so "TRUE" turns
		// the feature on, while "yes" or an empty value leaves it off.
		return Boolean.parseBoolean(distributedScheduleEnable) && Boolean.parseBoolean(distributedScheduleWorker);
	}

}
