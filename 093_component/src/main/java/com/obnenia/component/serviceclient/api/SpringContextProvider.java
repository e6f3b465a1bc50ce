package com.obnenia.component.serviceclient.api;

import org.springframework.context.ApplicationContext;

/**
 * The application's Spring context.
 */
public interface SpringContextProvider {

	/**
	 * Spelled getApplicatioSpringContext; implementations must override that exact name.
	 */
	ApplicationContext getApplicatioSpringContext();
}
