package com.drarenor.app.autoconfigure;

import com.drarenor.app.common.DWApplicationConfigUtils;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.Ordered;
import org.springframework.core.PriorityOrdered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.PropertiesPropertySource;

/**
 * For a Spring context that is no Boot application (the schedule server's spring-config.xml): puts
 * the layered application settings (platform, application, industry, customization) first in
 * the environment, as the property source and bean "dap-application-propertysource", before the
 * configurations' conditions read them.
 */
public class DWApplicationPropertySourcePostProcessor implements BeanDefinitionRegistryPostProcessor, PriorityOrdered, EnvironmentAware {

	public static final String DAP_APPLICATION_PROPERTY_SOURCE = "dap-application-propertysource";

	private ConfigurableEnvironment environment;

	@Override
	public void setEnvironment(Environment environment) {
		this.environment = (ConfigurableEnvironment) environment;
	}

	@Override
	public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
		// Must be in the environment now, before ConfigurationClassPostProcessor evaluates the
		// @Conditional checks that read these settings.
		PropertiesPropertySource propertySource = new PropertiesPropertySource(DAP_APPLICATION_PROPERTY_SOURCE, DWApplicationConfigUtils.getProperties());
		// addFirst makes these settings override system properties and environment variables with
		// the same key. The cast requires the registry to also be a bean factory, as
		// DefaultListableBeanFactory is; otherwise it throws.
		this.environment.getPropertySources().addFirst(propertySource);
		((ConfigurableListableBeanFactory) registry).registerSingleton(DAP_APPLICATION_PROPERTY_SOURCE, propertySource);
	}

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
	}

	@Override
	public int getOrder() {
		// Highest precedence runs this before the other PriorityOrdered registry post-processors.
		return Ordered.HIGHEST_PRECEDENCE;
	}
}
