package com.drarenor.app.log.spring;

import com.drarenor.app.common.config.ConfigPool;
import com.drarenor.app.common.config.remote.listener.ListenerRegister;
import com.drarenor.app.log.ConfigurationUpdater;
import com.drarenor.app.log.DWLoggerContext;
import com.drarenor.app.log.DWLoggerContextFactory;
import com.drarenor.app.log.Log4j2FileChangeListener;
import com.drarenor.app.log.LogFactoryImplement;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.LogManager;
import org.springframework.boot.logging.LoggingSystem;

/**
 * spring boot 引入的log
 *
 */
public class DWLog4J2LoggingSystem extends LoggingSystem {

	/**
	 * Stays null until initLog4j reaches its getLog call.
	 */
	private Log log;

	public DWLog4J2LoggingSystem(ClassLoader classLoader) {
	}

	@Override
	public void beforeInitialize() {
		try {
			// Checked exceptions are wrapped in RuntimeException because the overridden method
			// declares none.
			initLog4j(); // 初始化log4j2
			log.info("LogFactory implement: " + LogFactoryImplement.getLogFactoryimplementName());
			log.info("Log implement: " + log.getClass().getSimpleName());

		} catch(Exception e) {
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(e);
			}
		}
	}

	private void initLog4j() throws Exception {
		// These system properties are set before the factory is installed so that events and Log
		// instances created afterward use the DW classes.
		System.setProperty("Log4jLogEventFactory","com.drarenor.app.log.DWLogEventFactory");//設定產生org.apache.logging.log4j.core.LogEvent的class
		System.setProperty("org.apache.commons.logging.Log", "com.drarenor.app.log.DWExtendedLogger");
		// commons-logging's standard factory, which makes the Log class above (since 1.3 it is no longer the default)
		System.setProperty(LogFactory.FACTORY_PROPERTY, LogFactory.FACTORY_DEFAULT);
		
		synchronized (LogFactory.class) {//避免多執行緒重複初始化
			
			ConfigPool configPool=ConfigPool.getInstance();
			String log4j2Xml=configPool.getLog4j2Xml();
			if (log4j2Xml == null) { // no layered log4j2.xml (e.g. simplified mode without one on the class path): the console
				log4j2Xml = "<Configuration><Appenders><Console name=\"console\"><PatternLayout pattern=\"%d %-5level [%t] %c{1} - %msg%n\"/>"
						+ "</Console></Appenders><Loggers><Root level=\"@logLevel@\"><AppenderRef ref=\"console\"/></Root></Loggers></Configuration>";
			}
			
			DWLoggerContext.initLog4j2Xml(log4j2Xml);//初始化log4j2.xml的內容
			
			DWLoggerContext DWLoggerContext=new DWLoggerContext("DWLoggerContext");			
			DWLoggerContextFactory DWLoggerContextFactory = new DWLoggerContextFactory(DWLoggerContext);
			LogManager.setFactory(DWLoggerContextFactory);//設定產生LoggerContext的factory
			
			
			// Under spring-jcl, its Log4jLog class keeps the LoggerContext in a static final
			// field. Writing it through sun.misc.Unsafe lets it point at the DW context, also on
			// JDK 12 and later where Field.modifiers can no longer be looked up.
			if(LogFactoryImplement.getLogFactoryimplement().equals(LogFactoryImplement.Implement.SPRING_JCL)){
				Class<?> clazz=Class.forName("org.apache.commons.logging.LogFactory$Log4jLog");//改org.apache.commons.logging.LogFactory$Log4jLog的靜態變數loggerContext
				Field loggerContext=clazz.getDeclaredField("loggerContext");
				loggerContext.setAccessible(true);
	
			    Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
			    theUnsafe.setAccessible(true);
			    sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
			    
			    unsafe.putObjectVolatile(unsafe.staticFieldBase(loggerContext), unsafe.staticFieldOffset(loggerContext), DWLoggerContext);
			}					


			// Must come after setFactory, because execute casts LogManager.getFactory() to
			// DWLoggerContextFactory.
			ConfigurationUpdater.execute(log4j2Xml);//將log4j2.xml配置更新到org.apache.logging.log4j.core.config.Configurator
			
			log=LogFactory.getLog(DWLog4J2LoggingSystem.class);
			
			//註冊監控log4j2.xml內容更動的listener.

			boolean isHookRemote=true;
			// A registration failure is only logged, so startup continues without picking up
			// remote log4j2.xml changes.
			try {
				ListenerRegister.addLog4j2XmlChangeListener(new Log4j2FileChangeListener());
			} catch (Exception e) {
				isHookRemote=false;
			}			
			log.info("is hook remote log4j2.xml: "+isHookRemote);
			
		}
	}
}
