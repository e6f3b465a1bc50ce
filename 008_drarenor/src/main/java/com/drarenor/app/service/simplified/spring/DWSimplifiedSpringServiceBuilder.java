/*
 * Supplies the service builder's application context from SpringContextUtils. The one-argument
 * constructor turns type-based bean lookup off by default.
 */
package com.drarenor.app.service.simplified.spring;

import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.service.DWAbstractApplicationContextServiceBuilder;
import com.drarenor.app.service.DWServiceBeanNameGenerator;

import org.springframework.context.ApplicationContext;

public class DWSimplifiedSpringServiceBuilder extends DWAbstractApplicationContextServiceBuilder{

	public DWSimplifiedSpringServiceBuilder(DWServiceBeanNameGenerator beanNameGenerator) {
		this(false, beanNameGenerator);
	}
	
	public DWSimplifiedSpringServiceBuilder(boolean useTypeBasedBeanLookup, DWServiceBeanNameGenerator beanNameGenerator) {
		super(useTypeBasedBeanLookup, beanNameGenerator);
	}
	
	/**
	 * Both the service and the group name are ignored, so every group resolves beans from the same
	 * single context.
	 */
	@Override
	protected ApplicationContext getApplicationContext(Object service, String groupName) {
		return SpringContextUtils.getContext();
	}

}
