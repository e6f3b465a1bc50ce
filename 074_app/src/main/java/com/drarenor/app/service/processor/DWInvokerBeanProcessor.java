package com.drarenor.app.service.processor;

/**
 * Work that DWInvokerBeanContainerBeanProcessor does on each bean it accepts.
 */
public interface DWInvokerBeanProcessor {

    /**
     * Decides whether process is applied to this bean.
     */
    boolean accept(Object bean);

    Object process(Object bean, String beanName) throws Exception;
}
