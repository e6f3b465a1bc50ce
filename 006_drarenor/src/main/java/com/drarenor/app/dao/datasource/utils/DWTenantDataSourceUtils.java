/*
 * Helps with tenant datasources: it registers an object as a singleton in a Spring context,
 * converts kebab-case names to camelCase, and can wrap a DataSource in a Seata proxy. The context
 * is chosen by mode. Modular mode is assumed unless the simplified-mode listener class can be
 * loaded. In modular mode the module is found from the bean's class loader, and its own context is
 * used, falling back to the application context.
 */
package com.drarenor.app.dao.datasource.utils;

import com.obnenia.component.dao.api.ApplicationPropertiesProvider;
import com.obnenia.component.dao.api.CurrentModuleNameProvider;
import com.obnenia.component.dao.api.SpringContextProvider;
import com.drarenor.app.dao.datasource.DWTenantDataSourceException;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.google.common.base.CaseFormat;
import com.google.common.base.Joiner;

import java.lang.reflect.Constructor;

import javax.sql.DataSource;

import org.springframework.boot.web.servlet.context.AnnotationConfigServletWebServerApplicationContext;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.util.StringUtils;

public class DWTenantDataSourceUtils {

    /**
     * 注册Bean到Spring上下文
     * @param bean
     * @param dsName
     */
    public static void registerBean2SpringContext(final Object bean, final String dsName) {

        ApplicationContext context = null;
        // Modular mode asks the provider for the module's context; simplified mode uses the single
        // context held by SpringContextUtils.
        if (isModularMode()) {
            String moduleName = getModuleName(bean);
            SpringContextProvider springContextProvider = SpringContextUtils.getBean(SpringContextProvider.class);
            context = springContextProvider.getModuleSpringContext(moduleName);
            // A module with no context of its own registers into the application-level context
            // instead.
            if( context == null ){
                context = springContextProvider.getApplicatioSpringContext();
            }
        } else {
            context = SpringContextUtils.getContext();
        }

        if (context == null) {
            throw new DWTenantDataSourceException("Can not find application context");
        }
        // The id joins dsName and the bean's simple class name with a hyphen: dsName "ds1" with a
        // bean of class Foo gives "ds1-Foo". Guava's Joiner throws NullPointerException if dsName
        // is null.
        String beanId = getBeanId(bean, dsName);
        // Only these four context types are handled. For any other context type the method returns
        // without registering and without an error.
        if (context instanceof AnnotationConfigServletWebServerApplicationContext) {
            AnnotationConfigServletWebServerApplicationContext servletWebAppContext = (AnnotationConfigServletWebServerApplicationContext) context;
            servletWebAppContext.getDefaultListableBeanFactory().registerSingleton(beanId, bean);
        } else if (context instanceof GenericXmlApplicationContext) {
            GenericXmlApplicationContext genericXmlAppContext = (GenericXmlApplicationContext) context;
            genericXmlAppContext.getBeanFactory().registerSingleton(beanId, bean);
        } else if (context instanceof AnnotationConfigApplicationContext) {
            AnnotationConfigApplicationContext annotationAppContext = (AnnotationConfigApplicationContext) context;
            annotationAppContext.getDefaultListableBeanFactory().registerSingleton(beanId, bean);
        } else if (context instanceof ClassPathXmlApplicationContext) {
            ClassPathXmlApplicationContext classPathAppContext = (ClassPathXmlApplicationContext) context;
            classPathAppContext.getBeanFactory().registerSingleton(beanId, bean);
        }
    }

    /**
     * 短横线（kebab-case）转换为小驼峰式命名法（camelCase）
     * @param kebabCase
     * @return
     */
    public static String convertKebabToCamelCase(final String kebabCase) {
        // Null, blank or hyphen-free input is returned as is; "data-source-name" becomes
        // "dataSourceName".
        if (!StringUtils.hasText(kebabCase) || !kebabCase.contains("-")) {
            return kebabCase;
        }
        return CaseFormat.LOWER_HYPHEN.to(CaseFormat.LOWER_CAMEL, kebabCase);
    }

    /**
     * 首字符大写
     * @param str
     * @return
     */
    private static String capitalize(final String str) {
        // A null or blank string is returned unchanged; "abc" becomes "Abc".
        if (!StringUtils.hasText(str)) {
            return str;
        }
        // 将字符串的第一个字符转换为大写字母，并与原字符串的剩余部分连接起来
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    private static String getBeanId(final Object bean, final String dsName) {
        return Joiner.on("-").join(dsName,bean.getClass().getSimpleName());
    }

    /**
     * Being able to load the simplified listener class means simplified mode, so the method
     * returns false; a ClassNotFoundException keeps the default of modular mode.
     */
    private static boolean isModularMode() {
        boolean isModularMode = true;
        try {
            DWTenantDataSourceUtils.class.getClassLoader().loadClass("com.drarenor.app.event.simplified.DWSimplifiedApolloApplicationListener");
            isModularMode = false;
        } catch (ClassNotFoundException e) {
            // 找不到簡化模式的類別，維持模組模式
        }
        // 返回默认模组模式
        return isModularMode;
    }

    private static String getModuleName(final Object service) {
        // 取得 classLoader
        ClassLoader classLoader = null;
        // A Class argument supplies its own class loader, while an instance supplies its class's
        // loader; the current module is then resolved from that loader.
        if (service instanceof Class<?>) {
            classLoader = ((Class<?>) service).getClassLoader();
        } else {
            classLoader = service.getClass().getClassLoader();
        }


        // 取得CurrentModuleName
        final CurrentModuleNameProvider currentModuleNameProvider
                = SpringContextUtils.getBean(CurrentModuleNameProvider.class);
        final String moduleName = currentModuleNameProvider.get(classLoader);
        return moduleName;
    }

    /**
     * 根据是否启用Seata代理，决定使用原始数据源还是代理数据源
     *
     * @param dataSource
     * @return
     */
    public static Object newDataSourceProxyInstance(DataSource dataSource) {
        Object dsProxyInstance = dataSource;

        final ApplicationPropertiesProvider applicationPropertiesProvider = SpringContextUtils.getBean(ApplicationPropertiesProvider.class);
        // 获取是否启用 Seata 代理的配置
        boolean isSeataProxyEnabled = Boolean.parseBoolean(applicationPropertiesProvider.getValue("application","seata.enabled","false"));
        if (isSeataProxyEnabled) {
            Class<? extends DataSource> dataSourceClazz;
            try {
                // The proxy class is loaded by name, so Seata is needed on the classpath only when
                // this option is on. The class must declare a constructor that takes a DataSource,
                // and any failure is rethrown as DWTenantDataSourceException.
                dataSourceClazz =
                        (Class<? extends DataSource>) Class.forName("io.seata.rm.datasource.DataSourceProxy");
                Constructor<? extends DataSource> constructor = dataSourceClazz.getDeclaredConstructor(DataSource.class);
                dsProxyInstance = constructor.newInstance(dataSource);
            } catch (Exception e) {
                throw new DWTenantDataSourceException("Failed to create 'io.seata.rm.datasource.DataSourceProxy' instance", e);
            }
        }

        // Returns the original DataSource when the proxy is off, and the proxy otherwise; the
        // return type is Object to cover both.
        return dsProxyInstance;
    }
}
