/*
 * Registers ModuleApplicationMybatisConfigure with DWModuleSpringUtils as a side effect of the
 * container instantiating this configuration.
 */
package com.drarenor.app.dao.mybatis.config;

import com.drarenor.app.dao.mybatis.config.module.ModuleApplicationMybatisConfigure;
import com.drarenor.app.module.spring.DWModuleSpringUtils;

import org.springframework.context.annotation.Configuration;

@Configuration
public class DWMyBatisModuleAutoConfiguration {
	
	public DWMyBatisModuleAutoConfiguration() {
		DWModuleSpringUtils.registerModuleConfigurationClass(ModuleApplicationMybatisConfigure.class);
	}
	
}
