/*
 * Holds the dashboard's configuration keys for a custom weather provider class and its base URL,
 * plus the fixed list of platform module names.
 */
package com.drarenor.app.dashboard;

import java.util.Arrays;
import java.util.List;

public class DWDashboardConstants {
	/**
	 * 是否自定义天气 Provider的属性值
	 */
	public static final String Weather_Provider_ClassName = "dashBoardWeatherProviderClassName";
	/**
	 * 天气 Provider需要根据这个url调用天气服务获取数据
	 */
	public static final String Weather_Provider_BaseUrl = "dashBoardWeatherBaseUrl";
	/**
	 * 平台的模块名称
	 */
	public static final List<String> Platform_Modules = Arrays.asList("DWSys", "RequestHelper");
}
