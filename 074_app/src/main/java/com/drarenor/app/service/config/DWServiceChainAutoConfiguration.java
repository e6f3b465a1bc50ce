package com.drarenor.app.service.config;

import com.drarenor.app.service.interceptor.http.DWServiceChainHttpRequestHandler;
import com.drarenor.app.service.interceptor.log.DWWebLogHandlerInterceptor;
import com.drarenor.app.service.processor.DWInvokerBeanContainerBeanProcessor;
import com.drarenor.app.service.processor.http.DWRestTemplateInvokerBeanProcessor;
import com.drarenor.app.service.utils.DWServiceChainUtils;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * The service chain of a web program: the chain's identity is the app (setting appId); each request
 * gets its chain context from its chain info header (DWServiceChainHttpRequestHandler) and is logged
 * (DWWebLogHandlerInterceptor); each RestTemplate bean hands the chain on (DWRestTemplateInterceptor).
 */
@AutoConfiguration
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
public class DWServiceChainAutoConfiguration implements WebMvcConfigurer {

	private final Environment environment;

	public DWServiceChainAutoConfiguration(Environment environment) {
		this.environment = environment;
		// Sets the chain identity when this configuration is created. A missing appId property
		// passes null.
		DWServiceChainUtils.setIdentity(environment.getProperty("appId"));
	}

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		// Registered first, so its preHandle sets the chain context before the log interceptor's
		// preHandle runs.
		registry.addInterceptor(new DWServiceChainHttpRequestHandler());
		registry.addInterceptor(new DWWebLogHandlerInterceptor(this.environment));
	}

	/**
	 * Static, so Spring can create this bean without first creating the configuration instance.
	 */
	@Bean
	public static DWInvokerBeanContainerBeanProcessor dwInvokerBeanContainerBeanProcessor() {
		DWInvokerBeanContainerBeanProcessor processor = new DWInvokerBeanContainerBeanProcessor();
		// Adds RestTemplate handling. Other bean types would need their own processor registered
		// here.
		processor.registerProcessor(new DWRestTemplateInvokerBeanProcessor());
		return processor;
	}
}
