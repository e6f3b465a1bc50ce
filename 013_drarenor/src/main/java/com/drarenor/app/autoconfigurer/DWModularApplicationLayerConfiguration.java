/*
 * Supplies a placeholder configurer for the application-layer context; the modular
 * auto-configuration registers this class, and the configurer uses that class's shared order
 * value.
 */
package com.drarenor.app.autoconfigurer;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

@Configuration
public class DWModularApplicationLayerConfiguration {

	@Bean
	public static PropertySourcesPlaceholderConfigurer applicationPropertySourcesPlaceholderConfigurer() {
		PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer = new PropertySourcesPlaceholderConfigurer();
		propertySourcesPlaceholderConfigurer.setOrder(DWModularPropertySourceAutoConfiguration.DAP_PROPERTY_SOURCE_CONFIGURER_ORDER);
		propertySourcesPlaceholderConfigurer.setIgnoreUnresolvablePlaceholders(true);
		return propertySourcesPlaceholderConfigurer;
	}
}
