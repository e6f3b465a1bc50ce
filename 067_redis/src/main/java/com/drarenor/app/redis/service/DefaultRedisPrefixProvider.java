/*
 * Resolves a prefix object by using prefixType as a bean name in a static application context,
 * which Spring sets through setApplicationContext. Calling get before that throws
 * NullPointerException.
 */
package com.drarenor.app.redis.service;

import com.obnenia.component.redis.api.RedisPrefixProvider;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class DefaultRedisPrefixProvider implements RedisPrefixProvider, ApplicationContextAware {

	private static ApplicationContext context = null;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}

	@Override
	public IDWRedisPrefix get(String prefixType) {
		return (IDWRedisPrefix)context.getBean(prefixType);
	}
}
