/*
 * Sets up the simplified-mode service lookup beans when DWSimplifiedModeCondition matches and both
 * the SimplifiedBoot class and DWGroupServiceLookupProcessor are on the classpath. The service
 * builder is registered as a bean and also stored statically in DWServiceInfo. The resource
 * manager is built from the dap.group.exclude list and handed to the lookup processor, together
 * with every DWServiceDefinitionParser bean and, when present, the commons provider's lists.
 * Ordering before DWContainerAutoConfiguration registers these beans ahead of that configuration.
 */
package com.drarenor.app.autoconfigurer.simplified;

import com.drarenor.app.autoconfigure.DWContainerAutoConfiguration;
import com.drarenor.app.autoconfigurer.simplified.condition.DWSimplifiedModeCondition;
import com.drarenor.app.module.DWServiceInfo;
import com.drarenor.app.service.DWServiceBeanNameGenerator;
import com.drarenor.app.service.DWServiceBuilder;
import com.drarenor.app.service.DWServiceDefinitionParser;
import com.drarenor.app.service.DWServiceGroupInfoProvider;
import com.drarenor.app.service.commons.config.DWServiceCommonsProvider;
import com.drarenor.app.service.simplified.DWGroupServiceLookupProcessor;
import com.drarenor.app.service.simplified.spring.DWSimplifiedSpringServiceBuilder;
import com.drarenor.resource.simplified.DWSimplifiedResourceManager;
import com.drarenor.resource.simplified.DWSimplifiedServiceGroupInfoProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Conditional(DWSimplifiedModeCondition.class)
@Configuration 
@AutoConfigureBefore(value= DWContainerAutoConfiguration.class)
@ConditionalOnClass(name= "com.drarenor.simplified.boot.SimplifiedBoot", value= DWGroupServiceLookupProcessor.class)
public class DWSimplifiedServiceLookupAutoConfiguration {

	/** 注册服务Building类 **/
	@Bean("dw-service-builder")
	public DWServiceBuilder getServiceBuilder(Environment environment, DWServiceBeanNameGenerator serviceBeanNameGenerator) {
		// Boolean.parseBoolean yields true only for "true" in any letter case, so an unset
		// property (null) or any other text selects false.
		String useTypeLookupBeanString = environment.getProperty("dap.service.use-type-based-bean-lookup");
		DWServiceBuilder builder = new DWSimplifiedSpringServiceBuilder(Boolean.parseBoolean(useTypeLookupBeanString), 
																		serviceBeanNameGenerator);
		// The builder is also published through a static setter on DWServiceInfo, so code reaching
		// it there gets the same instance the container holds.
		DWServiceInfo.setServiceBuilder(builder);
		return builder;
	}
	/** 注册服务组资源管理类 **/
	@Bean("dw-group-resource-manager")
	public DWSimplifiedResourceManager getGroupResourceManager(Environment environment) {
		String excludeGroupString = environment.getProperty("dap.group.exclude");
		// The value is split on commas with no trimming, so "a, b" yields "a" and " b"; an unset
		// property gives an empty list, while an empty value gives one empty-string entry.
		List<String> excludeGroupList = excludeGroupString == null ? Collections.emptyList() : Arrays.asList(excludeGroupString.split(","));
		return new DWSimplifiedResourceManager(excludeGroupList);
	}
	/** 注册服务扫描类 **/
	@Bean("dw-service-lookup-processor")
	public DWGroupServiceLookupProcessor getServiceLookupProcessor(List<DWServiceDefinitionParser> serviceDefParsers, 
																   DWSimplifiedResourceManager groupResourceManager,
																   @Nullable DWServiceCommonsProvider serviceCommonsProvider) {
		DWGroupServiceLookupProcessor processor = new DWGroupServiceLookupProcessor(serviceDefParsers, groupResourceManager);
		// The commons provider is optional; without it the processor gets only the parsers and the
		// resource manager.
		if(serviceCommonsProvider != null) {
			processor.setCommonsInterfaces(serviceCommonsProvider.getInterfaceServices());
			processor.setCommonsImplements(serviceCommonsProvider.getImplementServices());
		}
		return processor;
	}
	/** 可覆写的服务扫描提供服务类，预设为 DWSimplifiedServiceGroupInfoProvider **/
	@ConditionalOnMissingBean(DWServiceGroupInfoProvider.class)
	@Bean("dw-service-group-info-provider")
	public DWServiceGroupInfoProvider getServiceGroupInfoProvider() {
		// Created only when no other DWServiceGroupInfoProvider bean exists, so an application can
		// replace this default by declaring its own.
		DWServiceGroupInfoProvider provider = new DWSimplifiedServiceGroupInfoProvider();
		return provider;
	}
}
