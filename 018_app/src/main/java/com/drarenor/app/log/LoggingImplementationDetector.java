/*
 * Chooses the logging back end: Logback when the dw.log.type environment variable says logback,
 * ignoring case, or when SLF4J is bound to Logback's LoggerContext; otherwise Log4j2.
 */
package com.drarenor.app.log;

import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;

public class LoggingImplementationDetector {

    private static final String LOGBACK_LOGGER_FACTORY_CLASS_NAME = "ch.qos.logback.classic.LoggerContext";

    public static LoggingImplementation detect() {
        ILoggerFactory loggerFactory = LoggerFactory.getILoggerFactory();
        String loggerFactoryClassName = loggerFactory.getClass().getName();

        // Read from the process environment, not from system properties, so a -D option does not
        // set it.
        String logType = System.getenv().get("dw.log.type");

        return !("logback".equalsIgnoreCase(logType)) && !LOGBACK_LOGGER_FACTORY_CLASS_NAME.equalsIgnoreCase(loggerFactoryClassName)
                ? LoggingImplementation.LOG4J2
                : LoggingImplementation.LOGBACK;
    }
}
