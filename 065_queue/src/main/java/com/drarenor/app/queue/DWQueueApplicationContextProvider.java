/*
 * Keeps one Spring ApplicationContext and one role name in static fields shared by the whole
 * process. When this provider is created as a bean, Spring calls setApplicationContext, which
 * replaces the static context. Without that call, getApplicationContext builds a context from
 * DWQueueConfiguration on its first use. Every constructor call overwrites the shared role, so the
 * last instance created decides it.
 */
package com.drarenor.app.queue;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * ApplicationContext提供者
 *
 */
public class DWQueueApplicationContextProvider implements ApplicationContextAware {
	public static final String SAAS_ROLE_NAME = "Saas";
	public static final String TENANT_ROLE_NAME = "Tenant";
	private static ApplicationContext _context =  null;
	private static String _role = null;
	
	/**
	 * The role is written to a static field, so it is visible to every caller of getRole, not only
	 * to this instance.
	 */
	public DWQueueApplicationContextProvider(String role) {
		_role = role;
	}
	
	public static ApplicationContext getApplicationContext() {
		if(_context == null) {
			_context = new AnnotationConfigApplicationContext(DWQueueConfiguration.class);
		}
		return _context;
	}
	
	public static String getRole() {
		return _role;
	}

	
	/* (non-Javadoc)
	 * @see org.springframework.context.ApplicationContextAware#setApplicationContext(org.springframework.context.ApplicationContext)
	 */
	@Override
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		_context = context;
	}
}
