/*
 * Turns a service, given either as a Class or as an object, into a usable instance through the
 * module's Spring context, or the application context when the module has none. An existing bean
 * named by the service's simple class name is returned as is. Otherwise the instance is created if
 * needed, autowired and passed through the after-initialization post-processors. With no context
 * at all, the instance is only created.
 */
package com.drarenor.app.module.spring;

import com.drarenor.app.common.DWApplicationSpringUtils;
import com.drarenor.app.module.DWModuleClassLoader;
import com.drarenor.app.service.DWServiceBuilder;

import org.springframework.context.ApplicationContext;

public class DWSpringServiceBuilder implements DWServiceBuilder{

	
	public Object build(Object service) throws Exception {
		if(service == null) {
			return null;
		}
		// The module is found from the class loader that loaded the service's class.
		String moduleName = this.getModuleName(service);
		return this.buildSpringService(service, moduleName);
	}

	@Override
	public Object build(Object service, String moduleName) throws Exception {
		return this.buildSpringService(service, moduleName);
	}
	
	private Object buildSpringService(Object service, String moduleName) throws Exception {
		
		if(service == null) {
			return null;
		}
		
		ApplicationContext context = DWModuleSpringUtils.getModuleSpringContext(moduleName);
		
		// A module without its own context falls back to the application-wide context.
		if(context == null) {
			context = DWApplicationSpringUtils.getContext();
		}
		
		if(context != null) {
			String beanId = this.getBeanId(service);
			
			// The lookup uses only the simple class name, so a bean registered under another name
			// is not found here.
			if(context.containsBean(beanId)) {
				//如果已经在上下文中，直接返回
				return context.getBean(beanId);
			}else {
				service = this.createInstance(service);						
				// The instance must exist before autowiring, because injection fills fields on
				// this object.
				context.getAutowireCapableBeanFactory().autowireBean(service);//进行dependency注入
				// Post-processors may return a different object, such as a wrapper, so their
				// result is returned instead of the raw instance.
				Object springBean = context.getAutowireCapableBeanFactory().applyBeanPostProcessorsAfterInitialization(service, beanId);
				return springBean;
			}
		}else {
			service = this.createInstance(service);	
			return service;
		}
	}
	
	private Object createInstance(Object service) throws Exception {
		if(service instanceof Class) {
			// This needs an accessible no-argument constructor, and any failure propagates to the
			// caller.
			return ((Class<?>)service).newInstance(); 
		}else {
			return service;
		}
	}
	
	private String getBeanId(Object service){
		//Spring Context beanId以class simple name为主
		if(service instanceof Class) {
			// For example, the class com.x.FooService yields the id "FooService".
			return ((Class<?>)service).getSimpleName();
		}else {
			return service.getClass().getSimpleName();
		}
	}
	
	private String getModuleName(Object service){
		ClassLoader classLoader = null;
		if(service instanceof Class) {
			classLoader = ((Class<?>)service).getClassLoader();
		}else {
			classLoader = service.getClass().getClassLoader();
		}
		String moduleName = DWModuleClassLoader.getModuleName(classLoader);
		return moduleName;		
	}

}
