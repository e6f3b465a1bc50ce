/*
 * Registers MyBatis-Plus's DdlApplicationRunner with every IDdl bean in the context, ordered
 * before MyBatis-Plus auto-configuration and after the same shared provider beans as the main
 * MyBatis configuration.
 */
package com.drarenor.app.dao.mybatis.config;

import com.baomidou.mybatisplus.autoconfigure.DdlApplicationRunner;
import com.baomidou.mybatisplus.autoconfigure.MybatisPlusAutoConfiguration;
import com.baomidou.mybatisplus.extension.ddl.IDdl;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.util.ObjectUtils;

@DependsOn({
	/**
	 * <pre>
	 * 源属性单例
	 * </pre>
	 */
	"mybatisRequestContextProvider",
	/**
	 * <pre>
	 * 源实现单例
	 * </pre>
	 */
	"mybatisConfigProviderProvider",
	/**
	 * <pre>
	 * 源加载类单例
	 * </pre>
	 */
	"mybatisClassProvider", "dw-spring-context-utils",
	"dw-json-config" })
@Configuration
@AutoConfigureBefore(MybatisPlusAutoConfiguration.class)
public class DdlApplicationRunnerAutoConfiguration {

	@Bean
	public DdlApplicationRunner ddlApplicationRunner(@Autowired(required = false) List<IDdl> ddlList) {
		// With required=false Spring passes null when no IDdl bean exists; isEmpty covers both
		// null and an empty list, so the runner always receives a non-null list.
		if (ObjectUtils.isEmpty(ddlList)) {
			return new DdlApplicationRunner(new ArrayList<>());
		}
		return new DdlApplicationRunner(ddlList);
	}
}
