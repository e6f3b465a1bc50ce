package com.drarenor.app.service;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;

/**
 * Builds services as beans of a Spring context: a bean that the context already has (by type when
 * type-based lookup is on and the type has one bean, else by the generated name) is used as it is;
 * otherwise the implementation is created, its dependencies injected and the context's bean
 * post-processors applied.
 */
public abstract class DWAbstractApplicationContextServiceBuilder implements DWServiceBuilder {

	private final boolean useTypeBasedBeanLookup;
	private final DWServiceBeanNameGenerator beanNameGenerator;

	public DWAbstractApplicationContextServiceBuilder(boolean useTypeBasedBeanLookup, DWServiceBeanNameGenerator beanNameGenerator) {
		this.useTypeBasedBeanLookup = useTypeBasedBeanLookup;
		// A null generator falls back to naming beans by the class's simple name.
		this.beanNameGenerator = beanNameGenerator == null ? new DWServiceBeanNameGenerator() : beanNameGenerator;
	}

	/**
	 * @return the context that holds the group's services
	 */
	protected abstract ApplicationContext getApplicationContext(Object service, String groupName);

	@Override
	public Object build(Object service, String groupName) throws Exception {
		if (service == null) {
			return null;
		}
		// Accepts either a class, which is then instantiated, or an object that already exists.
		Class<?> type = (service instanceof Class) ? (Class<?>) service : service.getClass();
		ApplicationContext context = this.getApplicationContext(service, groupName);
		if (context == null) {
			// Without a context, a class is created by its no-arg constructor and nothing is
			// injected.
			return (service instanceof Class) ? type.getDeclaredConstructor().newInstance() : service;
		}
		if (this.useTypeBasedBeanLookup) {
			String[] beanNames = context.getBeanNamesForType(type);
			// Zero or several beans of the type fall through to the lookup by name.
			if (beanNames.length == 1) {
				return context.getBean(beanNames[0]);
			}
		}
		String beanName = this.beanNameGenerator.generateBeanName(type, groupName);
		// A bean with this name but of another type is not reused, so a fresh instance is built
		// instead.
		if (context.containsBean(beanName) && context.isTypeMatch(beanName, type)) {
			return context.getBean(beanName);
		}
		Object instance = (service instanceof Class) ? type.getDeclaredConstructor().newInstance() : service;
		AutowireCapableBeanFactory beanFactory = context.getAutowireCapableBeanFactory();
		// The instance is injected and post-processed but not registered, so every call that
		// reaches here builds a new one.
		beanFactory.autowireBean(instance);
		return beanFactory.initializeBean(instance, beanName);
	}
}
