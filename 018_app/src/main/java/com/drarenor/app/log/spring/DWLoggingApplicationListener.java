package com.drarenor.app.log.spring;

import com.drarenor.app.common.config.ConfigPool;
import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.log.LoggingImplementation;
import com.drarenor.app.log.LoggingImplementationDetector;

import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.boot.context.event.ApplicationStartingEvent;
import org.springframework.boot.context.logging.LoggingApplicationListener;
import org.springframework.boot.logging.LoggingSystem;
import org.springframework.context.ApplicationEvent;

/**
 * Runs after Spring Boot's own logging listener and reapplies the Apollo-driven Log4j2
 * configuration, but only when Log4j2 is the detected backend.
 */
public class DWLoggingApplicationListener extends LoggingApplicationListener{
	private static DWLog4j2ConfigUpdater configUpdater;
	/**
	 * Static and reassigned by every construction; every instance sees the last detection result.
	 */
	private static LoggingImplementation loggingImplementation;
	
	public DWLoggingApplicationListener() {
		loggingImplementation = LoggingImplementationDetector.detect();
	}
	
	@Override
	public int getOrder() {
		// One step later than the parent, so the reload comes after Spring Boot has set up logging
		// from the environment.
		return super.getOrder() + 1;
	}
	
	@Override
	public void onApplicationEvent(ApplicationEvent event) {
        // For any other backend every event is ignored, including those the parent listener would
        // handle; so are they under a logging system that the program chose itself (the web program's
        // DWLog4J2LoggingSystem applies the layered log4j2.xml and its changes itself).
        if (loggingImplementation != LoggingImplementation.LOG4J2 || System.getProperty(LoggingSystem.SYSTEM_PROPERTY) != null) {
            return;
        }
		if (event instanceof ApplicationStartingEvent) {
			onApplicationStartingEvent((ApplicationStartingEvent) event);
		} else if (event instanceof ApplicationEnvironmentPreparedEvent && configUpdater != null) {
			configUpdater.fireOnChange();			
		}
	}
	
	private void onApplicationStartingEvent(ApplicationStartingEvent event) {
        if (loggingImplementation != LoggingImplementation.LOG4J2) {
            return;
        }
		// Guards against a second starting event, for example from a nested context, building
		// another watcher.
		if (configUpdater == null && isConfigPoolReady()) {
			configUpdater = new DWLog4j2ConfigUpdater();
		}		
	}

	/**
	 * The layered log4j2.xml comes from the ConfigPool, which the program's mode listener sets up
	 * before this listener runs; an application without one keeps Spring Boot's logging.
	 */
	private static boolean isConfigPoolReady() {
		try {
			ConfigPool.getInstance();
			return true;
		} catch (DWRuntimeException e) {
			return false;
		}
	}
	
	public static void main(String[] args) {	
		DWLoggingApplicationListener.class.getConstructors();
		
		System.out.println("done!");
		
	}

}
