package com.obnenia.component.dao.api;

import org.springframework.context.ApplicationContext;

/**
 * The Spring contexts of the application and of its modules.
 */
public interface SpringContextProvider {

	/**
	 * Each module has its own context, looked up by the module's name.
	 */
	ApplicationContext getModuleSpringContext(String moduleName);

	ApplicationContext getApplicatioSpringContext();
}
