package com.drarenor.app.common;

import com.drarenor.app.adapter.ConfigAdapter;
import com.drarenor.app.module.spring.SpringContextUtils;

/**
 * 配置的 adapter 层: 宿主产品以 configAdapter bean 提供的配置, 优先于各层配置档
 */
public class DWAdapterConfigUtils {

	private static final String CONFIG_ADAPTER_BEAN = "configAdapter";

	/**
	 * @return adapter 提供的配置值; 没有 Spring 上下文或没有 configAdapter bean 时回传 null
	 */
	public static String getConfig(String key) {
		// These checks come first so that a missing context or bean yields null rather than an
		// exception from getBean.
		if (SpringContextUtils.getContext() == null || !SpringContextUtils.containsBean(CONFIG_ADAPTER_BEAN)) {
			return null;
		}
		ConfigAdapter configAdapter = SpringContextUtils.getBean(CONFIG_ADAPTER_BEAN);
		return configAdapter.getConfig(key);
	}
}
