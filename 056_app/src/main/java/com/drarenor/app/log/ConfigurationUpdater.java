/*
 * Fills the @logFileReservedDay@ and @logLevel@ placeholders in a log4j2 XML text with defaults
 * and reinitializes Log4j2 from the result. Under a lock on LogManager.class it encodes the text
 * as UTF-8 and shuts down a context that has left INITIALIZED. When commons-logging is in use, it
 * resets that factory. It then initializes from the text, marks DWLoggerContextFactory as set, and
 * logs the active level plus a warning for each default used. The LogManager factory must already
 * be a DWLoggerContextFactory, or the cast throws ClassCastException.
 */
package com.drarenor.app.log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LifeCycle;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.selector.ContextSelector;

/**
 * 負責更新log4j2.xml配置
 */
public class ConfigurationUpdater {

	//設定天數預設為7天
    private final static String DEFAULT_LOG_FILE_RESERVED_DAY = "7d";
   
    //設定log等級預設為INFO
    private final static String DEFAULT_LOG_LEVEL = "INFO";
                                                  									
    public static void execute(String configurationSourceString) throws Exception{
        synchronized (LogManager.class) { //避免多執行緒出現重複配置的問題
    		
    		String logFileReservedDay;	
    		String logLevel;
    		
			boolean isLogFileReservedDayWarn=false;
			boolean isLogLevelWarn=false;
			
			if (configurationSourceString.contains("@logFileReservedDay@")) { //如果log4j2.xml中沒有配置logFileReservedDay的話，就設定為預設7天
				isLogFileReservedDayWarn=true;
				logFileReservedDay= DEFAULT_LOG_FILE_RESERVED_DAY;
				// String.replace substitutes every occurrence, so repeated placeholders all get
				// the same value.
				configurationSourceString = configurationSourceString.replace("@logFileReservedDay@", logFileReservedDay); //更新log4j2.xml
			}
			
			if (configurationSourceString.contains("@logLevel@")) { //如果log4j2.xml中沒有配置logLevel的話，就設定為預設INFO
				isLogLevelWarn=true;
				logLevel = DEFAULT_LOG_LEVEL;
				configurationSourceString = configurationSourceString.replace("@logLevel@", logLevel);
			}
    		
            // The XML is read from memory, not from a file, so ConfigurationSource has no location
            // to watch.
            byte[] byteArray = configurationSourceString.getBytes(StandardCharsets.UTF_8);

    		InputStream inputStream = new ByteArrayInputStream(byteArray);
    		BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream); 
    		
    		ConfigurationSource configurationSource = new ConfigurationSource(bufferedInputStream);
            DWLoggerContextFactory factory = (DWLoggerContextFactory) LogManager.getFactory();
            ContextSelector selector = factory.getSelector();
            LoggerContext ctx = selector.getContext ( LogManager.class.getName(), ConfigurationUpdater.class.getClassLoader(), false, null );
            
            // A context that is already started or stopped is shut down first, so that initialize
            // builds a fresh one.
            if ( ctx.getState() != LifeCycle.State.INITIALIZED ) {
                LogManager.shutdown();                
            }
            // Cached commons-logging Log instances are released, so that loggers fetched
            // afterwards are created as DWExtendedLogger.
            if(LogFactoryImplement.getLogFactoryimplement().equals(LogFactoryImplement.Implement.APACHE_COMMONS_LOGGING)){
            	LogFactory.releaseAll();
            	LogFactory.getFactory().setAttribute("org.apache.commons.logging.log", "com.drarenor.app.log.DWExtendedLogger");
            }
            Configurator.initialize(null, configurationSource);
            // The flag is set only after initialize returns; if it throws, the flag stays unset.
            DWLoggerContextFactory.setSettingDone(true);
            //輸出目前的log等級
            Logger logger = DWLoggerContext.getContext().getLogger(ConfigurationUpdater.class.getName());
            Log log=LogFactory.getLog(ConfigurationUpdater.class);
            log.info("log level: " + logger.getLevel());
            // Each warning reports the default actually inserted, so a missing placeholder value
            // shows up in the log.
            if(isLogFileReservedDayWarn){
            	log.warn("using default logFileReservedDay (" + DEFAULT_LOG_FILE_RESERVED_DAY + "), please check config center or platform/conf/log4j2.xml");
            }
            if(isLogLevelWarn){
            	log.warn("using default logLevel (" + DEFAULT_LOG_LEVEL + "), please check config center or platform/conf/log4j2.xml");
            }
            
        }
    
    }
}
