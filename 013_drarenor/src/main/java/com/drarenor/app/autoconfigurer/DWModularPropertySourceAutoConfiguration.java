/*
 * Active only when DWModularModeCondition matches, and ordered before UtilitiesAutoConfiguration,
 * this configuration wires property-source handling into both context layers. Its constructor
 * registers a configuration class and a before-refresh hook for the module layer and for the
 * application layer. The application hook only reorders property sources. The module hook reorders
 * them and then puts the module's own source first. It also declares its own placeholder
 * configurer with the same order and ignore-unresolvable setting as the two layer configurers.
 */
package com.drarenor.app.autoconfigurer;

import com.drarenor.app.autoconfigure.UtilitiesAutoConfiguration;
import com.drarenor.app.autoconfigure.condition.DWModularModeCondition;
import com.drarenor.app.common.DWApplicationSpringUtils;
import com.drarenor.app.module.spring.DWModuleSpringUtils;
import com.drarenor.resource.modular.spring.DWModuleConfigUtilsPropertySource;
import com.drarenor.resource.modular.spring.DWPropertySourceAppContextInitializer;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

@Configuration
@AutoConfigureBefore(UtilitiesAutoConfiguration.class)
@Conditional(DWModularModeCondition.class)
public class DWModularPropertySourceAutoConfiguration {
	
	/*
	 * PropertySourcesPlaceholderConfigurer order setting
	 */
	public static int DAP_PROPERTY_SOURCE_CONFIGURER_ORDER = -2000;
	
	/**
	 * Registration happens in the constructor, so it takes effect only once Spring instantiates
	 * this configuration, after the modular condition has matched.
	 */
	public DWModularPropertySourceAutoConfiguration() {
		/*
		 * Module Layer
		 */
		//Module Configuration Registerr
		DWModuleSpringUtils.registerModuleConfigurationClass(DWModularModuleLayerConfiguration.class);
		//Put dap module properties at the front of property sources
		DWModuleSpringUtils.registerModuleBeforeRefreshListener(DWModularPropertySourceAutoConfiguration::beforeModuleApplicationContextRefresh);
		/*
		 * Application Layer
		 */
		//Application Configuration Registerr
		DWApplicationSpringUtils.registerConfigurationClass(DWModularApplicationLayerConfiguration.class);
		//Put dap application properties at the front of property sources
		DWApplicationSpringUtils.registerApplicationBeforeRefreshListener(DWPropertySourceAppContextInitializer::reOrderPropertySources);
	}

	/**
	 * Reordering first and adding the module source afterwards puts the module source above every
	 * source the reorder moved. Module keys therefore override the same keys in the application,
	 * Boot config, system and environment sources.
	 */
	protected static void beforeModuleApplicationContextRefresh(String moduleName, GenericXmlApplicationContext applicationContext) {

		/*
		 *	Re-order property sources
		 */
		DWPropertySourceAppContextInitializer.reOrderPropertySources(applicationContext);
		
		/*
		 * add module property source
		 */
		applicationContext.getEnvironment().getPropertySources().addFirst(DWModuleConfigUtilsPropertySource.createInstance(moduleName));
	}
	
	@Bean(name = "dwPropertySourcesPlaceholderConfigurer")
	public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
		PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer = new PropertySourcesPlaceholderConfigurer();
		propertySourcesPlaceholderConfigurer.setOrder(DAP_PROPERTY_SOURCE_CONFIGURER_ORDER);
		propertySourcesPlaceholderConfigurer.setIgnoreUnresolvablePlaceholders(true);
		return propertySourcesPlaceholderConfigurer;
	}
	
}
