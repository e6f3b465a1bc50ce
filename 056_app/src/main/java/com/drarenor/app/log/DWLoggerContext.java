/*
 * Hands out log4j loggers as DWExtendedLogger instances and holds the real log4j context that
 * those loggers write through. getLogger ignores the message factory and returns one
 * DWExtendedLogger per name from a static map shared by all instances. The static inner context,
 * replaced by DWLoggerContextFactory, is what each logger consults on every call.
 */
package com.drarenor.app.log;

import com.drarenor.app.common.DWApplicationConfigUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.lookup.Interpolator;
import org.apache.logging.log4j.core.lookup.StrLookup;
import org.apache.logging.log4j.core.lookup.StrSubstitutor;
import org.apache.logging.log4j.message.MessageFactory;

public class DWLoggerContext extends LoggerContext implements org.apache.logging.log4j.spi.LoggerContext {

	/**
	 * Static, so a logger created for a name is handed out again by any DWLoggerContext instance.
	 */
	private static Map<String, DWExtendedLogger> repository = new ConcurrentHashMap<String, DWExtendedLogger>();

	private static LoggerContext innerContext = new LoggerContext("");

	public DWLoggerContext(String name) {
		super(name);
	}

	/**
	 * 解析 logFileIdentifier 并设为系统属性, 同时保存 log4j2.xml 内容.
	 */
	public static String initLog4j2Xml(String xml) {
		// The literal placeholder @logFileIdentifier@, compared ignoring case, counts as no
		// identifier and becomes an empty string.
		String logFileIdentifierValue = DWApplicationConfigUtils.getProperty("logFileIdentifier", "");
		if ("@logFileIdentifier@".equalsIgnoreCase(logFileIdentifierValue)) {
			logFileIdentifierValue = "";
		}

		StrLookup lookup = new Interpolator();
		StrSubstitutor replacer = new StrSubstitutor(lookup);
		// Lookups in the value are resolved; for example node-${sys:x}, with system property x set
		// to 1, becomes node-1.
		String identifier = replacer.replace(logFileIdentifierValue);
		System.setProperty("logFileIdentifier", identifier);
		// The application's appId too, for the XML's appenders (e.g. DwLogAppender's app="${sys:appId:-}").
		System.setProperty("appId", DWApplicationConfigUtils.getProperty("appId", ""));

		Log4j2XmlHolder.setXml(xml);

		return identifier;

	}

	@Override
	public Logger getLogger(String name) {
		return getLogger(name, null);
	}

	@Override
	public Logger getLogger(String name, MessageFactory messageFactory) {

		// The first request for a name creates the logger and stores it; later requests return the
		// stored one.
		if (repository.containsKey(name)) {
			DWExtendedLogger logger = repository.get(name);
			return logger;
		}

		DWExtendedLogger logger = new DWExtendedLogger(name);
		repository.put(name, logger);
		return logger;

	}

	public static LoggerContext getContext() {
		return innerContext;
	}

	public static void setContext(LoggerContext context) {
		innerContext = context;
	}

}
