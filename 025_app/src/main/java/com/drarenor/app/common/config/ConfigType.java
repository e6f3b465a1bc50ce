package com.drarenor.app.common.config;

/**
 *	配置类型
 *	平台级配置、应用级配置、模块级配置
 */
public enum ConfigType {
	
	//平台级配置
	PLATFORM,
	//应用级配置
	APPLICATION,
	//模块级配置
	MODULE,
	
}
