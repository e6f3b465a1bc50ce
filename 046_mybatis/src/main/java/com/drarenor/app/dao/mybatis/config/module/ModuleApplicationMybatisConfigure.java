/*
 * Declares the module post-processor bean, built from the MyBatis-Plus properties, only for
 * applications that configure a dap.mybatis base package.
 */
package com.drarenor.app.dao.mybatis.config.module;

import com.baomidou.mybatisplus.autoconfigure.MybatisPlusProperties;
import com.drarenor.app.dao.mybatis.config.DWMybatisModuleBeanDefinitionRegistryPostProcessor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ModuleApplicationMybatisConfigure {
		
	/**
	 * With no havingValue, the bean is created when dap.mybatis.basePackage is present and not set
	 * to "false".
	 */
	@Bean
    @ConditionalOnProperty(prefix = "dap.mybatis", value = { "basePackage" })
	DWMybatisModuleBeanDefinitionRegistryPostProcessor moduleBeanDefinitionRegistryPostProcessor(MybatisPlusProperties mybatisPlusProperties) {
		
		return new DWMybatisModuleBeanDefinitionRegistryPostProcessor(mybatisPlusProperties);
	}
}
