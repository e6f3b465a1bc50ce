/*
 * Process-wide static slot for a RedisTemplate, null until some code assigns it.
 */
package com.drarenor.app.schedule.quartz;

import org.springframework.data.redis.core.RedisTemplate;

public class RedisTemplateHolder {
    public static RedisTemplate redisTemplate = null;
}
