/*
 * When Spring calls the two setter callbacks, the context and environment are stored in static
 * fields, so static getters can reach beans and properties from code Spring does not create. Bean
 * lookups read the context field directly and need the callback to have run first; only
 * getEnvironment checks readiness.
 */
package com.drarenor.app.module.spring;

import com.drarenor.app.container.exceptions.DWRuntimeException;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;

public final class SpringContextUtils implements ApplicationContextAware,
        EnvironmentAware {

    /**
     * Null until setApplicationContext runs, so getBean and containsBean called earlier throw
     * NullPointerException.
     */
    private static ApplicationContext context;

    private static Environment environment;

    /**
     * 實現ApplicationContextAware接口的context注入函數,將其存入靜態變量.
     */
    @Override
    public void setApplicationContext(final ApplicationContext applicationContext)
            throws BeansException {
        context = applicationContext;
    }

    /**
     * 取得存儲在靜態變量中的ApplicationContext.
     */
    public static ApplicationContext getContext() {
        return context;
    }

    /**
     * 從靜態變量ApplicationContext中取得Bean, 自動轉型為所賦值對象的類型.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getBean(final String name) {
        final Object bean = context.getBean(name);

        // Because of erasure this cast is unchecked, so a wrong target type fails with
        // ClassCastException at the caller's assignment.
        return (T) bean;
    }

    /**
     * 從靜態變量ApplicationContext中取得Bean(取得唯一一個繼承該類別的類別實體), 自動轉型為所賦值對象的類型.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getBean(final Class<?> clazz) {
        // Spring throws here if no bean or several beans match the type.
        final Object bean = context.getBean(clazz);

        return (T) bean;
    }

    public static boolean containsBean(final String name) {
        return context.containsBean(name);
    }

    /**
     * 實現EnvironmentAware接口的environment注入函數,將其存入靜態變量.
     */
    @Override
    public void setEnvironment(final Environment environment) {
        // The class name is needed because the parameter shadows the static field.
        SpringContextUtils.environment = environment;
    }

    public static Environment getEnvironment() {

        if (environment == null) {
            throw new DWRuntimeException(
                    "SpringContextUtils environment is not ready, please contact DAP for this issue.");
        }

        return environment;
    }
}
