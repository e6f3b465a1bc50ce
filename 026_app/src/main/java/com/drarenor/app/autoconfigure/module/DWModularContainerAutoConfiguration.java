/*
 * Builds on DWContainerAutoConfiguration for modular mode, and applies only when
 * DWModularModeCondition holds, after UtilitiesAutoConfiguration. It adds a Spring-based service
 * builder, a module-aware lookup processor and a group info provider that treats modules as
 * groups. It also overrides the container context so that its single invocation processor is the
 * module one.
 */
package com.drarenor.app.autoconfigure.module;

import com.drarenor.app.autoconfigure.DWContainerAutoConfiguration;
import com.drarenor.app.autoconfigure.UtilitiesAutoConfiguration;
import com.drarenor.app.autoconfigure.condition.DWModularModeCondition;
import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWHeaderRepositoryList;
import com.drarenor.app.container.DWServiceInvocationProcessor;
import com.drarenor.app.container.local.DWLocalServiceRepository;
import com.drarenor.app.module.DWModuleServiceInvocationProcessor;
import com.drarenor.app.module.DWModuleServiceProcessor;
import com.drarenor.app.module.DWModularServiceModuleInfoProvider;
import com.drarenor.app.module.DWServiceInfo;
import com.drarenor.app.module.spring.DWSpringServiceBuilder;
import com.drarenor.app.service.DWServiceBuilder;
import com.drarenor.app.service.DWServiceDefinitionParser;
import com.drarenor.app.service.DWServiceGroupInfoProvider;
import com.drarenor.app.service.DWServiceLookupProcessor;

import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * 模块化模式的服务容器: 与简化模式相同的存储库与解析器, 服务从各模块(platform/module、application/module
 * 的 lib 与 conf)找出, 建在模块自己的 Spring 容器里, 呼叫时切换到服务所属的模块.
 * 服务在模块的 Spring 容器(dw-module-spring-utils)可用之后才查找.
 */
@Configuration
@Conditional(DWModularModeCondition.class)
@AutoConfigureAfter(UtilitiesAutoConfiguration.class)
public class DWModularContainerAutoConfiguration extends DWContainerAutoConfiguration {

	@Bean("dw-service-builder")
	public DWServiceBuilder dwServiceBuilder() {
		DWServiceBuilder builder = new DWSpringServiceBuilder();
		// The builder is also set statically on DWServiceInfo when this bean is created, so code
		// that reaches DWServiceInfo rather than the bean gets the same instance.
		DWServiceInfo.setServiceBuilder(builder);
		return builder;
	}

	/**
	 * DependsOn makes the module Spring utils and the builder exist first, so lookup starts only
	 * once module contexts and DWServiceInfo's builder are ready; every DWServiceDefinitionParser
	 * bean is passed in.
	 */
	@Bean("dw-service-lookup-processor")
	@DependsOn({"dw-module-spring-utils", "dw-service-builder"})
	public DWModuleServiceProcessor dwServiceLookupProcessor(List<DWServiceDefinitionParser> serviceDefParsers) {
		return new DWModuleServiceProcessor(serviceDefParsers);
	}

	/** 服务群组即模块: 模块是否存在、是否已载入及其 Spring 容器 **/
	@Bean("dw-service-group-info-provider")
	public DWServiceGroupInfoProvider getServiceGroupInfoProvider() {
		return new DWModularServiceModuleInfoProvider();
	}

	@Override
	@Bean(name = "DWContainerContext", initMethod = "refresh")
	public DWContainerContext dwContainerContext(DWHeaderRepositoryList headerRepository,
			DWLocalServiceRepository serviceRepository, ObjectProvider<DWServiceLookupProcessor> lookupProcessor) {
		// refresh runs as the init method once the bean is built; getIfAvailable gives null when
		// no lookup processor bean exists, and the only invocation processor is the module one.
		return new DWContainerContext(headerRepository, serviceRepository,
				new DWServiceInvocationProcessor[] { new DWModuleServiceInvocationProcessor() }, lookupProcessor.getIfAvailable());
	}
}
