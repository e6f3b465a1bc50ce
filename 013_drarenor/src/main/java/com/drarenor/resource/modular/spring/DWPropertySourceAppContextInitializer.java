/*
 * In modular mode this class runs both as an environment post-processor and as a context
 * initializer, so the application property source is added early and then fixed at the top.
 * postProcessEnvironment adds a fresh application source first. initialize takes it out again, or
 * builds one if it is absent. It then reorders the known sources, puts the application source back
 * first and registers it as a singleton bean. The auto-configuration's before-refresh hooks also
 * reuse reOrderPropertySources for both layers.
 */
package com.drarenor.resource.modular.spring;

import com.drarenor.app.autoconfigure.condition.DWModularModeCondition;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.boot.env.OriginTrackedMapPropertySource;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;

public class DWPropertySourceAppContextInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext>,EnvironmentPostProcessor,Ordered{
	
	@Override
	public int getOrder() {
		// Places it among the earliest-ordered processors and initializers, while ones with a
		// lower value still run before it.
		return Ordered.HIGHEST_PRECEDENCE + 9;
	}
	
	private static Log log = LogFactory.getLog(DWPropertySourceAppContextInitializer.class);
	
	@Override
	public void initialize(ConfigurableApplicationContext applicationContext) {
		// Both entry points do nothing outside modular mode.
		if (!DWModularModeCondition.isModularMode()) {
			return;
		}
		
		log.info("Modular Mode DWPropertySourceAppContextInitializer.....");
		
		/*
		 * remove DWApplicationConfigUtilsPropertySource
		 */
		PropertySource<?> dapPropertySource = applicationContext.getEnvironment().getPropertySources().remove(DWApplicationConfigUtilsPropertySource.DAP_APPLICATION_PROPERTY_SOURCE);
		if (dapPropertySource == null) {
			dapPropertySource = DWApplicationConfigUtilsPropertySource.createInstance();
		}
		/*
		 * Re-order property sources
		 */
		reOrderPropertySources(applicationContext);
		applicationContext.getEnvironment().getPropertySources().addFirst(dapPropertySource);
		/*
		 * Register Bean : DWApplicationConfigUtilsPropertySource
		 */
		applicationContext.getBeanFactory().registerSingleton(dapPropertySource.getName(), dapPropertySource);
	}


	@Override
	public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
		if (!DWModularModeCondition.isModularMode()) {
			return;
		}
		
		// Adds a new instance at the front; initialize later takes this same source out by name.
		environment.getPropertySources().addFirst(DWApplicationConfigUtilsPropertySource.createInstance());
	}
	
	/**
	 * Collects, in this order, the named DAP application source, the configurationProperties
	 * source, every OriginTrackedMapPropertySource, then systemProperties and systemEnvironment.
	 * It moves them to the front while keeping that relative order; absent names are skipped.
	 */
	public static void reOrderPropertySources(ConfigurableApplicationContext applicationContext) {
		List<PropertySource> dapPropertySourceSequence = new ArrayList<PropertySource>();
		
		MutablePropertySources rootPropertySources = applicationContext.getEnvironment().getPropertySources();
		if (rootPropertySources.contains(DWApplicationConfigUtilsPropertySource.DAP_APPLICATION_PROPERTY_SOURCE)) {
			dapPropertySourceSequence.add(rootPropertySources.get(DWApplicationConfigUtilsPropertySource.DAP_APPLICATION_PROPERTY_SOURCE));
		}
		// Spring Boot configuration properties source
		String springbootConfigPropertiesName = "configurationProperties";
		if (rootPropertySources.contains(springbootConfigPropertiesName)) {
			dapPropertySourceSequence.add(rootPropertySources.get(springbootConfigPropertiesName));
		}
		for (PropertySource<?> ps : rootPropertySources) {
			if (ps instanceof OriginTrackedMapPropertySource) {
				dapPropertySourceSequence.add((OriginTrackedMapPropertySource)ps);
			}
		}
		// add system property, and environment settings
		if (rootPropertySources.contains("systemProperties")) {
			dapPropertySourceSequence.add(rootPropertySources.get("systemProperties"));
		}
		if (rootPropertySources.contains("systemEnvironment")) {
			dapPropertySourceSequence.add(rootPropertySources.get("systemEnvironment"));
		}
		
		// Walking backwards with addFirst keeps the list order. For [A, B, C], C goes first, B
		// above it, then A, leaving A, B, C ahead of all other sources.
		for (int i = dapPropertySourceSequence.size()-1; i >= 0; i --) {
			// Removing by name first keeps each source listed once.
			rootPropertySources.remove(dapPropertySourceSequence.get(i).getName());
			rootPropertySources.addFirst(dapPropertySourceSequence.get(i));
		}
	}

}
