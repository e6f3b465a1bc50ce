package com.drarenor.app.service.processor;

import java.lang.reflect.ParameterizedType;

/**
 * A processor of the beans of type T, read from the subclass's generic superclass, so a subclass
 * names a concrete type argument directly.
 */
public abstract class DWAbstractInvokerBeanProcessor<T> implements DWInvokerBeanProcessor {

    @SuppressWarnings("unchecked")
    private Class<T> targetType = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];

    @Override
    public boolean accept(Object bean) {
        return this.targetType.isInstance(bean);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object process(Object bean, String beanName) throws Exception {
        // Expects a bean for which accept returned true; the cast to T is unchecked.
        return this.innerProcess((T) bean, beanName);
    }

    protected abstract Object innerProcess(T bean, String beanName) throws Exception;
}
