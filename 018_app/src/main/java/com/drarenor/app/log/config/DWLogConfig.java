/*
 * Holds the string keys shared by the logging code: field names of a log record (app, time, level,
 * trace, message, server, client, log type) and the names of the two loggers that log and trace
 * records go to.
 */
package com.drarenor.app.log.config;

public class DWLogConfig {
	public final static String KEY_LOG_APPID = "appId";
	public final static String KEY_LOG_TIME = "time";
	public final static String KEY_LOG_NAME = "loggerName";
	public final static String KEY_LOG_LEVEL = "level";
	public final static String KEY_LOG_TRACEID = "traceId";
	public final static String KEY_LOG_APPENDER = "appender";
	public final static String KEY_LOG_MESSAGE = "message";
	public final static String KEY_LOG_MESSAGE_DEFAULT = "defaultMessage";
	
	public final static String KEY_LOG_SERVER = "server";	
	public final static String KEY_LOG_CLIENT = "client";
	public final static String KEY_LOG_DATATYPE = "logType";
	public final static String KEY_LOG_DATATYPE_FREEZEN = "freezen";
	
	/** Logger names */
	public final static String KEY_LOG_LOGGER_LOG = "com.drarenor.dwsys.service.impl.LogLogger";
	public final static String KEY_LOG_LOGGER_TRACE = "com.drarenor.dwsys.service.impl.TraceLogger";
	
	/**
	 * Package-private, so only this package can create an instance; the constants are used
	 * statically.
	 */
	DWLogConfig() {
	}	
}
