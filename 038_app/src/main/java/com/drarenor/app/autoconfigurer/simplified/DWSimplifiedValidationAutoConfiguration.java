/*
 * Supplies, in simplified mode, a bean validator whose messages are resolved through
 * DWSimplifiedResourceBundleLocator, and a method-validation post-processor wired to that same
 * validator, so bean and method validation both take their messages from the simplified
 * framework's bundles. Ordering before Spring Boot's ValidationAutoConfiguration lets these beans
 * be registered first.
 */
package com.drarenor.app.autoconfigurer.simplified;

import com.drarenor.app.autoconfigurer.simplified.condition.DWSimplifiedModeCondition;
import com.drarenor.app.validation.simplified.DWSimplifiedResourceBundleLocator;

import org.hibernate.validator.messageinterpolation.ResourceBundleMessageInterpolator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;
import org.springframework.validation.beanvalidation.MethodValidationPostProcessor;

@Conditional(DWSimplifiedModeCondition.class)
@Configuration
@AutoConfigureBefore(name = "org.springframework.boot.autoconfigure.validation.ValidationAutoConfiguration")
public class DWSimplifiedValidationAutoConfiguration {
    
	/**
	 * Declared static so Spring can build it without first creating the configuration class
	 * instance, which matters because the post-processor below depends on it.
	 */
	@Bean(name = "dao-LocalValidatorFactoryBean")
	public static LocalValidatorFactoryBean getLocalValidatorFactoryBean() {
		LocalValidatorFactoryBean factoryBean = new LocalValidatorFactoryBean();
		
		/* 使用遵循简易框架规范的 ResourceBundleLocator */
		DWSimplifiedResourceBundleLocator rbLocator = new DWSimplifiedResourceBundleLocator();
		ResourceBundleMessageInterpolator interpolator = new ResourceBundleMessageInterpolator(rbLocator);
		
		factoryBean.setMessageInterpolator(interpolator);
		
		return factoryBean;
	}
	
	/**
	 * Static because a BeanPostProcessor is instantiated before ordinary beans; the qualifier
	 * picks the validator defined above by its bean name.
	 */
	@Bean(name = "dao-MethodValidationPostProcessor")
	public static MethodValidationPostProcessor getMethodValidationPostProcessor(
					@Autowired @Qualifier("dao-LocalValidatorFactoryBean") LocalValidatorFactoryBean factoryBean) {
		MethodValidationPostProcessor processor = new MethodValidationPostProcessor();
		
		// 使用设定后的messageInterpolator替换org.hibernate ResourceBundleMessageInterpolator
		processor.setValidatorFactory(factoryBean);
		
		return processor;
	}
}
