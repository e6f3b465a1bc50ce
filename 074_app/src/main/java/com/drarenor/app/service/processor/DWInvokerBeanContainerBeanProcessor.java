/*
 * Spring BeanPostProcessor that, after each bean is initialized, passes it in registration order
 * to every registered DWInvokerBeanProcessor whose accept returns true, and returns the same bean
 * reference. Only beans initialized after a processor is registered reach that processor. The
 * static helpers add one instance of a given type to a list or array of interceptors, read through
 * a supplier or by reflection from a named field. They return null when a matching instance is
 * already there, so callers can skip the update.
 */
package com.drarenor.app.service.processor;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.util.ReflectionUtils;

/**
 * Spring Bean的后处理器，根据已注册的Bean处理器，对目标Bean进行处理<br>
 */
public class DWInvokerBeanContainerBeanProcessor implements BeanPostProcessor {

	private static Log log = LogFactory.getLog(DWInvokerBeanContainerBeanProcessor.class);

	/**
	 * Processors in registration order. Duplicates are kept, so a processor registered twice runs
	 * twice on each bean it accepts.
	 */
	private List<DWInvokerBeanProcessor> targetProcessors;

	public DWInvokerBeanContainerBeanProcessor() {
		this.targetProcessors = new ArrayList<>();
	}

	public void registerProcessor(DWInvokerBeanProcessor processor) {
		if (processor == null) {
			throw new IllegalArgumentException("processor is null!");
		}
		this.targetProcessors.add(processor);
	}

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		DWInvokerBeanProcessor targetProcessor = null;
		try {
			// Every accepting processor runs, not only the first. targetProcessor holds the latest
			// one for the error message.
			for (DWInvokerBeanProcessor innerProcessor : this.targetProcessors) {
				if (innerProcessor.accept(bean)) {
					targetProcessor = innerProcessor;
					targetProcessor.process(bean, beanName);
				}
			}
		}
		catch (Exception e) {
			// An exception ends the loop, so the remaining processors skip this bean. type is the
			// class of the last processor that accepted it, or empty if none had yet.
			String type = targetProcessor == null ? "" : targetProcessor.getClass().getName();
			log.error(String.format("Service Chain DWInvokerBeanDefaultProcessor failed! type=%s, beanName=%s", type,
					beanName), e);
		}
		// The bean is returned even after a failure, so context startup goes on.
		return bean;
	}

	/**
	 * 指定类型的拦截器的value不允许为空，且只允许一个
	 */
	@Deprecated
	public static <T> List<T> getFieldListValue(Object bean, String fieldName, Class<? extends T> processorType)
			throws NoSuchFieldException, IllegalAccessException, InstantiationException {

		// The new instance comes from processorType's no-argument constructor, and its checked
		// exceptions are rethrown as RuntimeException. Presence is tested with
		// processorType.isInstance.
		return getFieldListValueCore(bean, fieldName, processorType::isInstance, () -> {
			try {
				return processorType.newInstance();
			}
			catch (InstantiationException | IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * 指定类型的拦截器的value不允许为空，且只允许一个
	 */
	public static <T> List<T> addValueIfNecessary(Supplier<List<T>> sourceList,
			Class<? extends T> processorType, Consumer<List<T>> updater)
			throws  IllegalAccessException, InstantiationException {

		// A non-null list from the supplier is changed in place before updater sees it. A null one
		// is replaced by a new list.
		List<T> value = sourceList.get();
		if (value == null) {
			value = new ArrayList<>();
		}

		// A list [A] with processorType B becomes [A, new B] and is passed to updater. If a B or a
		// subclass of B is already there, null is returned and updater is not called.
		boolean isProcessorExist = value.stream().anyMatch(processorType::isInstance);
		if (isProcessorExist) {
			return null;
		}

		value.add(processorType.newInstance());
		updater.accept(value);
		return value;
	}

	/**
	 * 指定类型的拦截器的value不允许为空，且只允许一个
	 */
	public static <T> T[] addValueIfNecessary(Supplier<Collection<T>> sourceCollectionSupplier,
			Class<T> collectionItemBaseType, Supplier<? extends T> newValueSupplier, Consumer<T[]> updater)
			throws IllegalAccessException, InstantiationException {

		Collection<T> valueCollection = sourceCollectionSupplier.get();
		if (valueCollection == null) {
			valueCollection = new ArrayList<>();
		}

		// The new value is built before the check and dropped if a match exists. The match uses
		// its runtime class, so existing elements of that class or a subclass count.
		T newValue = newValueSupplier.get();
		boolean newValueExists = valueCollection.stream().anyMatch(newValue.getClass()::isInstance);
		if (newValueExists) {
			return null;
		}

		valueCollection.add(newValue);
		T[] valueArray = valueCollection.toArray((T[]) Array.newInstance(collectionItemBaseType, valueCollection.size()));
		updater.accept(valueArray);
		return valueArray;
	}

	/**
	 * 指定类型的拦截器的value不允许为空，且只允许一个
	 */
	@Deprecated
	public static <T> T[] getFieldArrayValue(Object bean, String fieldName, Class<T> baseClass, Class<? extends T> processorType)
			throws NoSuchFieldException, IllegalAccessException, InstantiationException {

		List<T> value = getFieldListValue(bean, fieldName, processorType);
		return value == null ? null : value.toArray((T[]) Array.newInstance(baseClass, value.size()));
	}

	/**
	 * 指定类型的拦截器的value不允许为空，且只允许一个
	 */
	public static <T> T[] getFieldArrayValueWithNecessaryInstance(Object bean, String fieldName,
			Class<T> baseClass, T instance) throws NoSuchFieldException, IllegalAccessException, InstantiationException {

		// The given instance itself is appended, and an element of its runtime class or a subclass
		// counts as already present.
		List<T> value = getFieldListValueCore(bean, fieldName, instance.getClass()::isInstance, () -> instance);
		return value == null ? null : value.toArray((T[]) Array.newInstance(baseClass, value.size()));
	}

	private static <T> List<T> getFieldListValueCore(Object bean, String fieldName,
			Predicate<? super T> anyMatchPredicate, Supplier<T> instanceSupplier)
			throws NoSuchFieldException, IllegalAccessException, InstantiationException {

		// A singleton AOP proxy is unwrapped so the field is read from the target object, not from
		// the proxy class.
		if (AopUtils.isAopProxy(bean)) {
			bean = AopProxyUtils.getSingletonTarget(bean);
		}

		boolean isProcessorExist = false;
		// ReflectionUtils.findField also searches superclasses, so the field may be declared on a
		// parent type.
		Field processorsField = ReflectionUtils.findField(bean.getClass(), fieldName);
		processorsField.setAccessible(true);
		Object sourceValue = processorsField.get(bean);
		List<T> value;

		// An array is copied into a new ArrayList, so adding leaves the field untouched. A List
		// value is used as is, so adding changes the list the field holds.
		if (sourceValue != null && sourceValue.getClass().isArray()) {
			value = new ArrayList<>(Arrays.asList((T[])sourceValue));
		}
		else {
			value = (List<T>) sourceValue;
		}
		// The field is only read here and never written back, so the caller must store the result.
		processorsField.setAccessible(false);

		if (value == null) {
			value = new ArrayList<>();
		}
		else {
			isProcessorExist = value.stream().anyMatch(anyMatchPredicate);
		}
		// null means "already present, no change". Otherwise the list holds the existing items
		// plus one new item.
		if (isProcessorExist) {
			return null;
		}

		value.add(instanceSupplier.get());
		return value;
	}
}
