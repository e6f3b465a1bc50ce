package com.drarenor.app.service;

/**
 * Names the Spring bean of a service implementation: the simple name of its class, as the modular
 * service builder names it.
 */
public class DWServiceBeanNameGenerator {

	public String generateBeanName(Class<?> implementationType, String groupName) {
		// Same simple names in different packages give the same bean name, e.g. a.OrderService and
		// b.OrderService both give "OrderService".
		return implementationType.getSimpleName();
	}
}
