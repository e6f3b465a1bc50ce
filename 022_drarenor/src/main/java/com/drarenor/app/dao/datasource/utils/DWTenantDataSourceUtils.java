/*
 * Helpers for tenant data sources: registering a built bean as a singleton in the right Spring
 * context, converting kebab-case property names, and wrapping a DataSource in a Seata proxy when
 * seata.enabled is true. registerBean2SpringContext chooses the context by mode. In modular mode,
 * meaning the simplified listener class is absent, it uses the context of the module whose class
 * loader loaded the bean, falling back to the application context. In non-modular mode it uses
 * SpringContextUtils.
 */
package com.drarenor.app.dao.datasource.utils;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.common.DWApplicationSpringUtils;
import com.drarenor.app.dao.datasource.DWTenantDataSourceException;
import com.drarenor.app.module.DWModuleClassLoader;
import com.drarenor.app.module.spring.DWModuleSpringUtils;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.google.common.base.CaseFormat;
import com.google.common.base.Joiner;

import javax.sql.DataSource;

import org.springframework.boot.web.servlet.context.AnnotationConfigServletWebServerApplicationContext;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.util.StringUtils;

public class DWTenantDataSourceUtils {

    /**
     * register datasource instance to application context
     *
     * @param bean data source target bean
     * @param dsName data source tag name
     */
    public static void registerBean2SpringContext(Object bean, String dsName) {
        ApplicationContext context = null;
        if (isModularMode()) {
            /** get module ClassLoader name and get its spring context */
            String moduleName = getModuleName(bean);
            // The module comes from the bean's class loader; a null result for a module without
            // its own context triggers the fallback below.
            context = DWModuleSpringUtils.getModuleSpringContext(moduleName);
            if (context == null) {
                /** fall back to the application context */
                context = DWApplicationSpringUtils.getContext();
            }
        } else {
            /** non-modular mode application context */
            context = SpringContextUtils.getContext();
        }

        if (context == null) {
            throw new DWTenantDataSourceException("Can not find application context");
        }

        // For example, dsName ds1 with a DWBasicDataSource bean gives the id
        // "ds1-DWBasicDataSource". Spring's registerSingleton raises IllegalStateException if that
        // id is already registered.
        String beanId = getBeanId(bean, dsName);
        // Only these four context types are handled; for any other type the bean is silently not
        // registered.
        if (context instanceof AnnotationConfigServletWebServerApplicationContext servletWebAppContext) {
            servletWebAppContext.getDefaultListableBeanFactory().registerSingleton(beanId, bean);
        } else if (context instanceof GenericXmlApplicationContext genericXmlAppContext) {
            genericXmlAppContext.getBeanFactory().registerSingleton(beanId, bean);
        } else if (context instanceof AnnotationConfigApplicationContext annotationAppContext) {
            annotationAppContext.getDefaultListableBeanFactory().registerSingleton(beanId, bean);
        } else if (context instanceof ClassPathXmlApplicationContext classPathAppContext) {
            classPathAppContext.getBeanFactory().registerSingleton(beanId, bean);
        }
    }

    /**
     * Convert kebab-case('my-class') to camel case('myClass') string.
     *
     * @param kebabCase kebab-case string
     * @return camel case string
     */
    public static String convertKebabToCamelCase(String kebabCase){
        // Text without a hyphen, including null or blank, is returned untouched; otherwise Guava
        // converts it, for example "max-wait-millis" to "maxWaitMillis".
        if (!StringUtils.hasText(kebabCase) || !kebabCase.contains("-")){
            return kebabCase;
        }

        return CaseFormat.LOWER_HYPHEN.to(CaseFormat.LOWER_CAMEL, kebabCase);
    }

    /**
     * Capitalize string.
     *
     * @param str original string
     * @return capitalized string
     */
    private static String capitalize(String str) {
        if (!StringUtils.hasText(str)){
            return str;
        }

        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    private static String getBeanId(Object bean, String dsName) {
        return Joiner.on("-").join(dsName, bean.getClass().getSimpleName());
    }

    // modular mode unless the simplified application listener is on the classpath
    private static boolean isModularMode() {
        boolean isModularMode = true;
        try {
            // The presence of this class alone decides the mode; ClassNotFoundException leaves
            // modular mode on.
            DWTenantDataSourceUtils.class.getClassLoader().loadClass("com.drarenor.app.event.simplified.DWSimplifiedApolloApplicationListener");
            isModularMode = false;
        } catch (ClassNotFoundException ignore) {
        }
        return isModularMode;
    }

    private static String getModuleName(Object service) {
        ClassLoader classLoader = null;
        // Accepts either a Class or an instance; a Class contributes its own loader rather than
        // the loader of java.lang.Class.
        if (service instanceof Class) {
            classLoader = ((Class<?>)service).getClassLoader();
        } else {
            classLoader = service.getClass().getClassLoader();
        }

        String moduleName = DWModuleClassLoader.getModuleName(classLoader);
        return moduleName;
    }
    public static Object newDataSourceProxyInstance(DataSource dataSource) {
        Object dsProxyInstance = dataSource;
        // The setting defaults to "false", and any value other than a case-insensitive "true"
        // returns the DataSource unwrapped.
        if(Boolean.parseBoolean(DWApplicationConfigUtils.getProperty("seata.enabled", "false"))) {
            try {
                // Because the class is loaded by name, Seata is needed on the classpath only when
                // the setting is true; a missing class or constructor surfaces as
                // DWTenantDataSourceException.
                @SuppressWarnings("unchecked")
                Class<? extends DataSource> dataSourceClazz = (Class<? extends DataSource>) Class
                        .forName("io.seata.rm.datasource.DataSourceProxy");
                dsProxyInstance = dataSourceClazz.getDeclaredConstructor(DataSource.class).newInstance(dataSource);
            } catch (Exception e) {
                throw new DWTenantDataSourceException("Failed to create 'io.seata.rm.datasource.DataSourceProxy' instance", e);
            }
        }
        return dsProxyInstance;
    }
}
