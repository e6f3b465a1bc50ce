/*
 * Builds a child Spring container for the application when Spring passes in its own context. XML
 * names come from springConfigFileNames, or spring-application.xml by default, and each XML text
 * is fetched from ConfigPool and loaded. Registered configuration classes are then added and
 * pre-refresh listeners are run. The container is refreshed under the application class loader and
 * stored statically for the bean getters. Beans of the parent container stay visible to it.
 * Registrations made after setApplicationContext has run do not reach the container.
 */
package com.drarenor.app.common;

import com.drarenor.app.common.config.ConfigPool;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.AnnotatedGenericBeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;

/**
 * 
 * 应用服务通用的spring工具
 * 针对config文件进行统一的读取，建立应用程序的Spring容器
 *
 */
public class DWApplicationSpringUtils implements ApplicationContextAware {
	
	/**
	 * The value of this key is a comma-separated list of Spring XML names.
	 */
	public static final String SPRING_CONFIG_FILE_NAMES_SETTING = "springConfigFileNames";
	
	private final static String SPRING_CONFIG_FILE_NAME = "spring-application.xml";

	/**
	 * Stays null until setApplicationContext has finished refreshing, so getBean and containsBean
	 * must only be called after that.
	 */
	private static ConfigurableApplicationContext context;
	
	private static Log log = LogFactory.getLog(DWApplicationSpringUtils.class);
	
	/**
	 * Read only while the container is being built. Null classes are dropped on registration.
	 */
	private static List<Class<?>> applicationConfigClassList = new ArrayList<Class<?>>();
	public static void registerConfigurationClass(Class<?> applicationConfigClass) {
		if(applicationConfigClass == null) return;
		applicationConfigClassList.add(applicationConfigClass);
	}
	
	/**
	 * Each listener gets the container after all bean definitions are added and before refresh, so
	 * it can still change definitions or settings.
	 */
	private static List<Consumer<GenericXmlApplicationContext>> applicationBeforeRefreshListenerList = new ArrayList<Consumer<GenericXmlApplicationContext>>();
	public static void registerApplicationBeforeRefreshListener(Consumer<GenericXmlApplicationContext> consumer) {
		applicationBeforeRefreshListenerList.add(consumer);
	}
	
	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		ConfigPool pool = ConfigPool.getInstance();

		String[] configs=getConfigs();
		List<InputStreamResource> resources=new ArrayList<>();
		for (int i = 0; i < configs.length; i++) {
			String springConfigFileName = configs[i];
			// Names whose XML text is blank or absent in the pool are skipped without logging.
			String xmlString = pool.getApplicationSpringXml(springConfigFileName);
			if(!StringUtils.isBlank(xmlString)) {
				try {
					byte[] byteArray = xmlString.getBytes(StandardCharsets.UTF_8);
					ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArray);
					resources.add(new InputStreamResource(byteArrayInputStream));	
				}catch (Exception e){
					log.error("[DWApplicationSpringUtils] " + e.getMessage());
				}
			}
		}
		//将资源集合转换成InputStreamResource数组
		InputStreamResource[] inputStreamResourceArray = resources.toArray(new InputStreamResource[resources.size()]);
		//构造Spring容器
		GenericXmlApplicationContext genericXmlApplicationContext = new GenericXmlApplicationContext();

		//将原来的Spring容器做为父容器，设置进来
		//后续可在此容器中获取由父容器所加载的Bean
		genericXmlApplicationContext.setClassLoader(DWApplicationClassLoader.getInstance());
		// With the original context as parent, beans defined in these XML files can reference
		// beans of the outer application.
		genericXmlApplicationContext.setParent(applicationContext);
		// Turns off XML schema/DTD validation while loading.
		genericXmlApplicationContext.setValidating(false);
		// With no XML found, loading is skipped; the container may still get configuration classes
		// and listener changes.
		if (inputStreamResourceArray.length > 0) {
			//加载spring相关的config配置
			genericXmlApplicationContext.load((Resource[]) inputStreamResourceArray);
		}
		for(Class<?> configClass : applicationConfigClassList) {
			AnnotatedGenericBeanDefinition configBeanDef = new AnnotatedGenericBeanDefinition(configClass);
			// Each configuration class is registered under its fully qualified class name.
			genericXmlApplicationContext.registerBeanDefinition(configBeanDef.getBeanClassName(), configBeanDef);
		}
		// the registered @Configuration classes are read by the annotation processors
		AnnotationConfigUtils.registerAnnotationConfigProcessors(genericXmlApplicationContext);
		// Listeners run in registration order.
		applicationBeforeRefreshListenerList.forEach(c -> c.accept(genericXmlApplicationContext));
		//激活
		//将线程上下文的ClassLoader设定为应用程序的ClassLoader
		Thread.currentThread().setContextClassLoader(DWApplicationClassLoader.getInstance());
		// Refresh creates the singleton beans. The context class loader is switched beforehand so
		// that classes looked up during refresh resolve through the application class loader.
		genericXmlApplicationContext.refresh();
		Thread.currentThread().setContextClassLoader(DWApplicationClassLoader.getSystemOrLauncherClassLoader());
		// Assigned only after refresh returns, so the static getters never see a half-built
		// container.
		DWApplicationSpringUtils.context = genericXmlApplicationContext;
	}

	/**
	 * 返回Spring容器
	 */
	public static ApplicationContext getContext() {
		return context;
	}

	/**
	 * 从Spring容器中取得指定名称的bean.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getBean(String name) {
		Object bean = context.getBean(name);
		// The cast is unchecked: a wrong T surfaces as a ClassCastException at the caller's
		// assignment, not here.
		return (T) bean;
	}

	/**
	 * 判断bean对象是否存在.
	 */
	public static boolean containsBean(String name) {
		return context.containsBean(name);
	}
	
	private static String[] getConfigs() {
		String[] configs = null;
		List<String> configsTemp = new ArrayList<String>();
		//Spring的配置档
		String[] targetConfigs=null;
		String springConfigFileNamesSetting = DWApplicationConfigUtils.getProperty(SPRING_CONFIG_FILE_NAMES_SETTING);
		if(springConfigFileNamesSetting!=null && springConfigFileNamesSetting.trim().length()>0) {
			// Each entry is trimmed below, e.g. "a.xml, b.xml" gives "a.xml" and "b.xml".
			targetConfigs=springConfigFileNamesSetting.split(",");
		}else{
			targetConfigs=new String[1];
			targetConfigs[0]=SPRING_CONFIG_FILE_NAME;
		}
		for(String springConfigFileName : targetConfigs){
			configsTemp.add(springConfigFileName.trim());
		}
		configs = configsTemp.toArray(new String[configsTemp.size()]);
		
		return configs;
	}
}
