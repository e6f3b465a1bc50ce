/*
 * Looks up one property in the Spring Environment from SpringContextUtils; getValue returns null
 * when the key is undefined.
 */
package com.drarenor.app.http;

import com.drarenor.app.module.spring.SpringContextUtils;

import org.springframework.core.env.Environment;

/**
 * restful配置管理
 *
 *
 */
@Deprecated
public class RestConfig {

	public static String getValue(String key) {
		String value = null;
		Environment environment = SpringContextUtils.getEnvironment();
		value = environment.getProperty(key);
		return value;
	}

}
