/*
 * Builds one Spring application context per module on first request and caches it by module name.
 * Scanners fill a per-module info map: config scanners supply XML config names and the Spring Boot
 * scanner supplies primary source classes. getModuleSpringContext then either runs a Spring Boot
 * application or assembles an XML context under the module's class loader, with the main
 * application context as parent. Load failures are remembered and rethrown as module-suspended
 * exceptions until refresh clears them. getBean and containsBean go through that method, and all
 * state lives in static maps and lists shared by every caller.
 */
package com.drarenor.app.module.spring;

import com.drarenor.app.common.DWApplicationSpringUtils;
import com.drarenor.app.common.DWPathUtils;
import com.drarenor.app.common.DWPropertiesUtils;
import com.drarenor.app.common.config.ConfigPool;
import com.drarenor.app.container.exceptions.DWModuleSusspendedException;
import com.drarenor.app.module.DWModuleClassLoader;
import com.drarenor.app.module.DWModuleConfigUtils;
import com.drarenor.app.module.DWModuleResourceUtils;
import com.drarenor.app.module.DWModuleSpringInfo;
import com.drarenor.app.module.spring.boot.DWModuleSpringApplication;
import com.drarenor.app.module.spring.scanner.DWModuleSpringBootAppScanner;
import com.drarenor.app.module.spring.scanner.DWModuleSpringConfigScanner;
import com.drarenor.app.module.spring.scanner.SpringConfigScanner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.AnnotatedGenericBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.WebApplicationType;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.Lifecycle;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;

public final class DWModuleSpringUtils {

	private static Log _log = LogFactory.getLog(DWModuleSpringUtils.class);
	
	/**
	 * Built contexts keyed by module name; a module without a class loader is stored with a null
	 * value.
	 */
	private static Map<String, ApplicationContext> _moduleContexts;
	
	/**
	 * XML config names per module as reported by the config scanners, merged with putAll so later
	 * scans overwrite earlier entries.
	 */
	private static Map<String, String[]> _moduleSpringConfigs;

	/**
	 * Per-module info, created on first sight by either refresh method and then updated in place;
	 * its keys are what getModuleNameList reports.
	 */
	private static Map<String, DWModuleSpringInfo> _moduleSpringInfos;
	
	/**
	 * Last load exception per module; checked before the cache in getModuleSpringContext and
	 * removed only by refresh.
	 */
	private static Map<String, Exception> _springConfigLoadFailedModuleList;

	/**
	 * Stays empty until an instance is created, so static calls before that scan nothing for XML
	 * configs.
	 */
	private static List<SpringConfigScanner> springConfigScanners;
	
	private static DWModuleSpringBootAppScanner springBootAppScanner;
	
	static {

		_moduleContexts = new HashMap<>();
		_moduleSpringConfigs = new HashMap<>();
		_moduleSpringInfos = new HashMap<>();
		_springConfigLoadFailedModuleList = new HashMap<>();
		
		springConfigScanners = new ArrayList<>();
		// Built in the static initializer, so the Boot scanner exists before any instance is
		// created and before the config scanner is added.
		springBootAppScanner = initScanner();
		
	}
	
	/**
	 * Creating an instance is what triggers the full scan: it registers a config scanner over
	 * platform and application paths and scans all modules. Without it, the info map stays empty
	 * and getModuleSpringContext falls back to refreshing one module at a time.
	 */
	public DWModuleSpringUtils() {
		
		List<String> platformModulePaths = getPlatformModulePaths();

		List<String> applicationModulePaths = getApplicationModulePaths();

		// 暂时只预留一个Module Spring Config Scanner
		DWModuleSpringConfigScanner moduleSpringConfigScanner = new DWModuleSpringConfigScanner(platformModulePaths, applicationModulePaths);
		
		springConfigScanners.add(moduleSpringConfigScanner);
		
		doScan();
		
	}
	
	/**
	 * 取得各Platform Module存放模組路徑
	 */
	public static List<String> getPlatformModulePaths(){

		List<String> platformModulePaths = new ArrayList<>();
		
		// Only one platform root is returned.
		platformModulePaths.add(DWPathUtils.getPlatformModulePath());

		return platformModulePaths;
		
	}
	
	/**
	 * 取得各Application Module存放模組路徑
	 */
	public static List<String> getApplicationModulePaths(){

		List<String> applicationModulePaths = new ArrayList<>();
		
		// Three application-level roots, in this order: application, industry, customization.
		applicationModulePaths.add(DWPathUtils.getApplicationModulePath());
		applicationModulePaths.add(DWPathUtils.getIndustryModulePath());
		applicationModulePaths.add(DWPathUtils.getCustomizationModulePath());

		return applicationModulePaths;
		
	}
	
	/**
	 * 初始化spring boot模組掃描器
	 */
	private static DWModuleSpringBootAppScanner initScanner() {
		
		// Left empty so the Boot scanner sees only application-level modules; a platform module is
		// never found as a Spring Boot application.
		List<String> platformModulePaths = new ArrayList<>();
		
		List<String> applicationModulePaths  = getApplicationModulePaths();

		return new DWModuleSpringBootAppScanner(platformModulePaths, applicationModulePaths);
		
	}
	
	/**
	 * Config scanners run first, then the Boot scan, so one module can end up with both configs
	 * and primary sources on the same info object.
	 */
	private static void doScan() {
		
		for (SpringConfigScanner springConfigScanner : springConfigScanners) {
			
			Map<String, String[]> moduleSpringConfig = springConfigScanner.doScan();

			_moduleSpringConfigs.putAll(moduleSpringConfig);

			refreshModuleSpringInfos(moduleSpringConfig);
			
		}

		Map<String, List<Class<?>>> primarySources = springBootAppScanner.scan();
		
		refreshModuleSpringBootInfos(primarySources);
		
	}
	
	/**
	 * Same steps as the full scan, but each scanner is limited to one module; refresh relies on
	 * this.
	 */
	private static void doScan(String moduleName) {

		_log.info(String.format("[Module=%s, springConfigScanners=%s] do scan...", moduleName, springConfigScanners));
		
		for (SpringConfigScanner springConfigScanner : springConfigScanners) {
			Map<String, String[]> moduleSpringConfig = springConfigScanner.doScan(moduleName);
			 
			_moduleSpringConfigs.putAll(moduleSpringConfig);

			_log.info(String.format(">> module(%s) do scan update configs = %s", moduleName, moduleSpringConfig));

			refreshModuleSpringInfos(moduleSpringConfig);
			
			_log.info(String.format(">> module(%s) after do scan update configs, springInfo map = %s", moduleName, _moduleSpringInfos));
		}

		Map<String, List<Class<?>>> primarySources = springBootAppScanner.scan(moduleName);
		
		_log.info(String.format(">> module(%s) spring boot resource scan result = %s", moduleName, primarySources));
		
		refreshModuleSpringBootInfos(primarySources);
	}

	/**
	 * Get-or-create, then setConfigs replaces the module's config array; modules absent from the
	 * scan result keep their previous configs.
	 */
	private static void refreshModuleSpringInfos(Map<String, String[]> springConfigs) {
		for (Map.Entry<String, String[]> item : springConfigs.entrySet()) {

			String moduleName = item.getKey();

			DWModuleSpringInfo springInfo = _moduleSpringInfos.get(moduleName);
			if (springInfo == null) {
				springInfo = new DWModuleSpringInfo(moduleName);
				_moduleSpringInfos.put(moduleName, springInfo);
			}
			
			springInfo.setConfigs(item.getValue());
			
		}
	}

	private static void refreshModuleSpringBootInfos(Map<String, List<Class<?>>> primarySources) {
		for (Map.Entry<String, List<Class<?>>> item : primarySources.entrySet()) {
			
			String moduleName = item.getKey();
			
			DWModuleSpringInfo springInfo = _moduleSpringInfos.get(moduleName);
			
			if (springInfo == null) {
				springInfo = new DWModuleSpringInfo(moduleName);
				_moduleSpringInfos.put(moduleName, springInfo);
			}
			
			// The array is sized to the list, so a module reported with an empty list gets a
			// zero-length array.
			Class<?>[] psArray = new Class<?>[item.getValue().size()];
			
			psArray = item.getValue().toArray(psArray);
			
			springInfo.setAppPrimarySource(psArray);
			
		}
	}

	// -------- begin 模组编写者提供的spring配置内容注册接口--------
	private static List<Class<?>> moduleConfigClassList = new ArrayList<>();
	
	/**
	 * 注册配置java类(@Configuration注解)
	 * @param moduleConfigClass module所属的configuration class，不可填null，否则无效。
	 */
	public static void registerModuleConfigurationClass(Class<?> moduleConfigClass) {
		if (moduleConfigClass == null) {
			return;
		}
		// Duplicates are not filtered. Each class is added to every XML-based module context built
		// after this call, but not to Spring Boot modules or contexts already cached.
		moduleConfigClassList.add(moduleConfigClass);
	}
	
	/**
	 * Callbacks get the module name and the XML context after all bean definitions are loaded and
	 * just before refresh; Spring Boot modules never reach them.
	 */
	private static List<BiConsumer<String, GenericXmlApplicationContext>> moduleBeforeRefreshListenerList = new ArrayList<>();
	
	public static void registerModuleBeforeRefreshListener(BiConsumer<String, GenericXmlApplicationContext> consumer) {
		moduleBeforeRefreshListenerList.add(consumer);
	}
	// -------- end 模组编写者提供的spring配置内容注册接口--------
	
	
	public static synchronized ApplicationContext getModuleSpringContext(String moduleName) {
		
		// 先检查该模组是否宣告载入失败，若是则需要重新触发异常引导客户端取得该次的异常
		if (_springConfigLoadFailedModuleList.containsKey(moduleName)) {
			// A failed module fails fast with the stored cause and no rebuild is attempted.
			throwModuleSusspendException(moduleName, _springConfigLoadFailedModuleList.get(moduleName));
		}
		
		// containsKey rather than a null check on get, so a cached null is also returned at once
		// without another build.
		if (_moduleContexts.containsKey(moduleName)) {
			return _moduleContexts.get(moduleName);
		}
		
		DWModuleSpringInfo springInfo = _moduleSpringInfos.get(moduleName);

		ConfigurableApplicationContext context = null;
		
		// The module name and class loader are set before any building, so both branches and their
		// bean classes resolve through the module's loader.
		DWModuleClassLoader.setCurrentModuleName(moduleName);
		DWModuleClassLoader classLoader = DWModuleClassLoader.getModuleClassLoaderByModuleName(moduleName);

		if (classLoader != null) {

			try {
				
				// 将当前线程的Context ClassLoader设置为该模组的ClassLoader
				Thread.currentThread().setContextClassLoader(classLoader);
				
				// 模组相关资讯(springInfo)为null时尝试重新refresh一次
				if (springInfo == null) {

					_log.error(String.format("DWModuleSpringUtils getModuleSpringContext(module=%s) springInfo is null! try to load springInfo...", moduleName));
					// refresh is synchronized on the same class and the lock is reentrant, so this
					// call does not block.
					refresh(moduleName);
					
					springInfo = _moduleSpringInfos.get(moduleName);
					
					if (springInfo == null) {
						_log.error(String.format("DWModuleSpringUtils getModuleSpringContext(module=%s) springInfo is still null after refresh!", moduleName));
					}
				}
				
				if (springInfo.isModuleSpringApplication()) {

					// The Boot application gets the main context as parent, non-web mode, empty
					// default properties and no arguments.
					DWModuleSpringApplication app = new DWModuleSpringApplication(moduleName, springInfo.getAppPrimarySource());
					app.setParentContext(DWApplicationSpringUtils.getContext());
					// 子应用不使用web类型，使用一般的应用程序上下文
					app.setWebApplicationType(WebApplicationType.NONE);
					app.setDefaultProperties(new Properties());

					context = app.run(new String[] {});
					
				} else {
					
					ConfigPool pool = ConfigPool.getInstance();
					
					boolean isPlatformModule = false;
					
					// Whether the application module directory exists decides where settings come
					// from. If it exists, names come from the module config and XML from module
					// resources; otherwise the platform property and ConfigPool are used.
					String modulePath = DWPathUtils.getApplicationModulePath(moduleName);
					
					String springConfigFileNames = null;
					
					if (new File(modulePath).exists()) {
						// 该模组为客开或上层Application层的模组
						springConfigFileNames = DWModuleConfigUtils.getProperty(moduleName, "springConfigFileNames", null);

					} else {
						
						// 该模组为平台层模组
						springConfigFileNames = DWPropertiesUtils.getPlatformModuleProperty("module", moduleName, "springConfigFileNames", null);
						
						isPlatformModule = true;
					}

					// 组合spring的配置资源
					List<InputStreamResource> resources = new ArrayList<>();
					
					if (springConfigFileNames != null) {
						
						// springConfigFileNames is split on commas and each name trimmed, so "a.xml,
						// b.xml" looks up "b.xml". Files that are missing or blank are skipped
						// silently.
						String[] springConfigFileNameArray = springConfigFileNames.split(",");
						
						for (int i = 0; i < springConfigFileNameArray.length; i++) {
							
							String springConfigFileName = springConfigFileNameArray[i].trim();
							
							// 供装载Spring Xml用的xmlString
							String xmlString = null;

							// 取出spring xml配置档
							if (isPlatformModule) {
								xmlString = pool.getModuleSpringXml(moduleName, springConfigFileName);
							} else {
								xmlString = DWModuleResourceUtils.getResourceString(springConfigFileName, moduleName);
							}
							
							if (!StringUtils.isBlank(xmlString)) {
								// The checked UnsupportedEncodingException from getBytes falls
								// into the catch below like any other load failure.
								byte[] byteArray = xmlString.getBytes("UTF-8");
								ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArray);
								resources.add(new InputStreamResource(byteArrayInputStream));
							}
						}
					} else {

						// 供装载Spring Xml用的xmlString
						String xmlString = null;

						if (isPlatformModule) {
							// Without a springConfigFileNames property, only spring-module.xml is
							// tried.
							xmlString = pool.getModuleSpringXml(moduleName, "spring-module.xml");
						} else {
							xmlString = DWModuleResourceUtils.getResourceString("spring-module.xml", moduleName);
						}
							
						if (!StringUtils.isBlank(xmlString)) {

							byte[] byteArray = xmlString.getBytes("UTF-8");
							ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArray);
							resources.add(new InputStreamResource(byteArrayInputStream));
						
						}
						
					}
					
					
					// For "a.xml, b.xml" with both files non-blank, this array holds two
					// resources, loaded in that order.
					InputStreamResource[] inputStreamResourceArray = resources.toArray(new InputStreamResource[resources.size()]);
					
					final GenericXmlApplicationContext genericXmlApplicationContext = new GenericXmlApplicationContext();
					
					// 使用模组的Class Loader
					genericXmlApplicationContext.setClassLoader(classLoader);
					
					// 设置Parent，在查找bean的时候先找模组档中的bean，没有的话，再找主框架中的bean
					genericXmlApplicationContext.setParent(DWApplicationSpringUtils.getContext());

					// XML schema and DTD validation is turned off for module configs.
					genericXmlApplicationContext.setValidating(false);
					
					//-------- Begin 將公版拋出來模組編寫者提供的Spring配置內容放入Bean Def的列表裡面註冊 --------
					for (Class<?> configClass : moduleConfigClassList) {
						
						// Each registered class is defined under its fully qualified class name.
						AnnotatedGenericBeanDefinition configBeanDef = new AnnotatedGenericBeanDefinition(configClass);
						
						genericXmlApplicationContext.registerBeanDefinition(configBeanDef.getBeanClassName(), configBeanDef);
					
					}
					// the registered @Configuration classes are read by the annotation processors
					AnnotationConfigUtils.registerAnnotationConfigProcessors(genericXmlApplicationContext);
					//-------- End 將公版拋出來模組編寫者提供的Spring配置內容放入Bean Def的列表裡面註冊 --------

					
					if (inputStreamResourceArray.length > 0) {
						// With no XML found, the context still refreshes with only the registered
						// configuration classes and processors.
						genericXmlApplicationContext.load((Resource[]) inputStreamResourceArray);
					}
					
					// Read through the bean factory, since the parent may be an XML context (the schedule
					// server's) rather than a GenericApplicationContext.
					ConfigurableListableBeanFactory parentContext = ((ConfigurableApplicationContext)SpringContextUtils.getContext()).getBeanFactory();
					
					// The auto-proxy creator is copied from the main context so module beans get
					// the same AOP proxying; a definition already present from the module's own
					// XML is kept instead.
					if(parentContext.containsBeanDefinition("org.springframework.aop.config.internalAutoProxyCreator") && !genericXmlApplicationContext.containsBeanDefinition("org.springframework.aop.config.internalAutoProxyCreator")){
						//将aop的自动代理配置注册到子容器中去
						BeanDefinition beanDefinition = parentContext.getBeanDefinition("org.springframework.aop.config.internalAutoProxyCreator");
						genericXmlApplicationContext.registerBeanDefinition("org.springframework.aop.config.internalAutoProxyCreator",beanDefinition);
					}

					// Listeners run in registration order.
					moduleBeforeRefreshListenerList.forEach(c -> c.accept(moduleName, genericXmlApplicationContext));

					// 环境变数dap_module_application_context_eager_cache配置要不要在刷新前缓存
					// 没有配置或配置为true则可以缓存
					String eagerCache = System.getenv().get("dap_module_application_context_eager_cache");
					
					// Any value other than a case-insensitive "true" turns eager caching off. With
					// eager caching, a nested call for the same module made while refresh runs
					// finds this context at the cache check instead of starting a second build.
					if(eagerCache == null || Boolean.parseBoolean(eagerCache)) {
						_moduleContexts.put(moduleName, genericXmlApplicationContext);
					}

					genericXmlApplicationContext.refresh();
					
					context = genericXmlApplicationContext;
				}
				
			} catch (Exception e) {
				
				// 结束前先纪录该次的例外并在Module Suspend例外中携带该资讯引导客户端查问
				_springConfigLoadFailedModuleList.put(moduleName, e);
				
				// Both the record and the log happen before the throw, so the next call rethrows
				// this cause from the failed-module check.
				_log.error("Module Config Load failed! moduleName = " + moduleName, e);
				
				// 将该次异常向客户端抛出Module Suspended令客户端进入异常状态
				throwModuleSusspendException(moduleName, e);
			}
			

		}
		
		// Also reached when no class loader was found, which caches null; later calls return null
		// until refresh.
		_moduleContexts.put(moduleName, context);
		
		return context;

	}
	
	/**
	 * The module is identified from the class loader of the given object, so it must be a class
	 * loaded by a module class loader. The unchecked cast means a wrong T fails only at the
	 * caller's assignment.
	 */
	public static <T> T getBean(Object moduleService, String name) {
		
		Object result = null;
		
		ClassLoader loader = moduleService.getClass().getClassLoader();
		
		// 透过Service的Class loader可以取出目前的Module Name 
		String moduleName = DWModuleClassLoader.getModuleName(loader);
		
		ApplicationContext moduleContext = getModuleSpringContext(moduleName);
		
		// 如果该Module没有配置Spring配置档，抛出例外
		if (moduleContext == null) {

			// A module with no context leads to IllegalStateException rather than a null bean.
			throwModuleSpringNotSettingException(moduleName);
			
		} else {
			
			result = moduleContext.getBean(name);
			
		}
		
		return (T)result;
		
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T getBean(String moduleName, String name) {
		
		Object result = null;
		
		ApplicationContext moduleContext = getModuleSpringContext(moduleName);
		
		if (moduleContext == null) {
			throwModuleSpringNotSettingException(moduleName);
		} else {
			result = moduleContext.getBean(name);
		}
		
		return (T)result;
		
	}
	
	/**
	 * 检查Bean是否存在于Module Config中
	 */
	public static boolean containsBean(String moduleName, String name) {
		// ApplicationContext.containsBean also searches the parent, so beans defined only in the
		// main context count as present.
		boolean result = false;
		
		ApplicationContext moduleContext = getModuleSpringContext(moduleName);
		
		if (moduleContext == null) {
			throwModuleSpringNotSettingException(moduleName);
		} else {
			result = moduleContext.containsBean(name);
		}
		
		return result;
	}
	
	/**
	 * Always throws; the caller's fall-through to its return is never reached on this path.
	 */
	private static void throwModuleSpringNotSettingException(String moduleName) throws IllegalStateException {
		
		StringBuilder errorMessage = new StringBuilder();

		errorMessage.append("This Module '").append(moduleName).append("'");
		errorMessage.append(" has not set any Spring Configurations.");
		
		throw new IllegalStateException(errorMessage.toString());

	}
	
	private static void throwModuleSusspendException(String moduleName, Throwable cause) {
		
		throw new DWModuleSusspendedException(moduleName, cause);
		
	}
	
	public static Map<String, ApplicationContext> getSpringContexts() {
		
		// The live internal map is returned, so callers see later additions and removals.
		return _moduleContexts;
		
	}
	
	public static List<String> getModuleNameList(){
		// A snapshot copy; later scans do not change the returned list.
		return new ArrayList<>(_moduleSpringInfos.keySet());
	}
	
	/**
	 * This is synchronized like getModuleSpringContext, which mutates the same maps. The old
	 * context is removed from the cache and closed here.
	 */
	public static synchronized void refresh(String moduleName) {
		// Spring Boot contexts are configurable too, so they are closed here as well; a cached
		// null is simply dropped.
		ApplicationContext oldContext = _moduleContexts.remove(moduleName);
		if (oldContext instanceof ConfigurableApplicationContext) {
			((ConfigurableApplicationContext) oldContext).close();
		}
		// 清除该模组的载入失败记录，以便重新尝试载入
		_springConfigLoadFailedModuleList.remove(moduleName);
		
		// Only the scan results are rebuilt; the context itself is built again on the next
		// getModuleSpringContext call.
		doScan(moduleName);		
		
	}
	
	/**
	 * Contexts are stopped, not closed, and stay in the cache; null entries are skipped by the
	 * instanceof check.
	 */
	public static void stop() {
		
		_moduleContexts.values().forEach(applicationContext -> {
			
			if (applicationContext instanceof Lifecycle) {
				((Lifecycle) applicationContext).stop();
			}
		});
	}
	
}
