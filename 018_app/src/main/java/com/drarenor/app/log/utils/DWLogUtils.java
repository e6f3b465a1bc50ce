/*
 * Builds and writes structured log and trace records. Callers enrich a record map with tenant and
 * trace data from the current DWServiceContext via initLogMap or initLogMap2, add the server name
 * with afterLogMap, then pass it with a level name to writeLogLog or writeTraceLog, which hand it
 * to one of two named commons-logging loggers. filterEventContextMap picks context entries for a
 * record, and getTraceId reads or generates a trace id. The tenant sid key is static state read by
 * these methods and changeable at runtime.
 */
package com.drarenor.app.log.utils;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.log.config.DWLogConfig;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.sql.transaction.seata.DWSeataUtils;
import com.drarenor.utils.DWTenantUtils;
import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.slf4j.MDC;

public class DWLogUtils {
	private static String _CLASSTAG = DWLogUtils.class.getSimpleName();
	/**
	 * These keys are read once at class load; logTenantSidKey defaults to "tenantsid" unless the
	 * tenantColumnname property is set, and setLogTenantSidKey can change it later.
	 */
	private static String IAM_TENANTSIDKEY = DWTenantUtils.getIAMTenantSidKey();
	private static String IAM_TENANTIDKEY = DWTenantUtils.getIamTenantIdKey();
	private static String logTenantSidKey = DWApplicationConfigUtils.getProperty("tenantColumnname", "tenantsid");	
	/**
	 * Resolved once when the class loads; if the host cannot be resolved, the loopback address is used.
	 */
	public static String logLocalHostIpName = getLocalHostIpName();	
	/**
	 * Named by DWLogConfig's constants; the logging configuration decides where each one's records
	 * go.
	 */
	private static Log logLogger = LogFactory.getLog(DWLogConfig.KEY_LOG_LOGGER_LOG);
	private static Log traceLogger = LogFactory.getLog(DWLogConfig.KEY_LOG_LOGGER_TRACE);
	/**
	 * Only logsMongoDatabase is assigned in this class, by initLogsMongoDB.
	 */
	private static MongoClient logsMongoClient;
	private static MongoDatabase logsMongoDatabase;
	private static MongoCollection<BasicDBObject> logsCollection;
	
	private DWLogUtils() throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException{
		initLogsMongoDB();
	}
	
	public static void writeLogLog(String level, Map<String, Object> logMap) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, Exception {
		writeLog(logLogger, level, logMap);
	}
	
	public static void writeLogLog(String level, String message) throws IllegalArgumentException {
		writeLog(logLogger, level, message);
	}
	
	public static void writeTraceLog(String level, Map<String, Object> logMap) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, Exception {
		writeLog(traceLogger, level, logMap);
	}	
	
	/**
	 * The level is matched case-insensitively, so "warn" logs at WARN; anything else, such as
	 * "TRACE", throws IllegalArgumentException quoting the level as given, and a null level throws
	 * NullPointerException.
	 */
	private static void writeLog(Log logger, String level, String message) throws IllegalArgumentException {
		String capitalLevel = level.toUpperCase();
		switch(capitalLevel){
			case "DEBUG": logger.debug(message);break;
			case "INFO": logger.info(message);break;
			case "WARN": logger.warn(message);break;
			case "ERROR": logger.error(message);break;
			case "FATAL": logger.fatal(message);break;
			default :
				String errorMsg = String.format("level [%s] illegal!", level);
				throw new IllegalArgumentException(errorMsg);
		}
	}
	
	private static void writeLog(Log logger, String level, Map<String, Object> logMap) throws IllegalArgumentException, Exception, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		String capitalLevel = level.toUpperCase();
		switch(capitalLevel){
			// The map itself is the message object; how it is formatted is left to the logging
			// backend.
			case "DEBUG": logger.debug(logMap);break;
			case "INFO": logger.info(logMap);break;
			case "WARN": logger.warn(logMap);break;
			case "ERROR": logger.error(logMap);break;
			case "FATAL": logger.fatal(logMap);break;
			default :
				String errorMsg = String.format("level [%s] illegal!", level);
				throw new IllegalArgumentException(errorMsg);
		}		
	}	
	
	/**
	 * Adds tenant sid, tenant id and trace id only where the key is absent, so values the caller
	 * set are kept. The sid is read from the profile under the IAM sid key but stored under
	 * logTenantSidKey, and it must be a Long or the cast throws ClassCastException.
	 */
	public static Map<String, Object> initLogMap(Map<String, Object> logMap) {	
		// tenantsid, tenantId
		DWServiceContext dwServiceContext =  DWServiceContext.getContext();
		Map<String, Object> profile = dwServiceContext.getProfile();		
		if(!logMap.containsKey(logTenantSidKey) && profile!=null && profile.containsKey(IAM_TENANTSIDKEY)) {
			Long tenantsid = (Long)profile.get(IAM_TENANTSIDKEY);
			logMap.putIfAbsent(logTenantSidKey, tenantsid);
		}
		if(!logMap.containsKey(IAM_TENANTIDKEY) && profile!=null && profile.containsKey(IAM_TENANTIDKEY)) {
			String tenantid = (String)profile.get(IAM_TENANTIDKEY);
			logMap.putIfAbsent(IAM_TENANTIDKEY, tenantid);
		}		
		// traceId
		if(!logMap.containsKey(DWLogConfig.KEY_LOG_TRACEID)) {
			String traceId = dwServiceContext.getTraceId();
			// A blank trace id is left out rather than stored as empty.
			if(StringUtils.isNotBlank(traceId)) {
				logMap.putIfAbsent(DWLogConfig.KEY_LOG_TRACEID, traceId);
			}
		}
		return logMap;
	}	
	
	public static Map<String,String> initLogMap2(Map<String,String> logMap) {	
		// tenantsid, tenantId
		DWServiceContext dwServiceContext =  DWServiceContext.getContext();
		Map<String, Object> profile = dwServiceContext.getProfile();		
		if(!logMap.containsKey(logTenantSidKey) && profile!=null && profile.containsKey(IAM_TENANTSIDKEY)) {
			// Same as initLogMap but with string values: a sid of 42 becomes "42", and a null sid
			// present in the profile becomes "null".
			String tenantsid = String.valueOf((Long)profile.get(IAM_TENANTSIDKEY));
			logMap.putIfAbsent(logTenantSidKey, tenantsid);
		}
		if(!logMap.containsKey(IAM_TENANTIDKEY) && profile!=null && profile.containsKey(IAM_TENANTIDKEY)) {
			String tenantid = (String)profile.get(IAM_TENANTIDKEY);
			logMap.putIfAbsent(IAM_TENANTIDKEY, tenantid);
		}		
		// traceId
		if(!logMap.containsKey(DWLogConfig.KEY_LOG_TRACEID)) {
			String traceId = dwServiceContext.getTraceId();
			if(StringUtils.isNotBlank(traceId)) {
				logMap.putIfAbsent(DWLogConfig.KEY_LOG_TRACEID, traceId);
			}
		}
		return logMap;
	}
	
	public static Map<String, Object> filterEventContextMap(Map<String, String> contextDataMap, List<String> tracerKeysList) {
		Map<String,Object> result = new HashMap<String,Object>();		
		for (String contextKey : contextDataMap.keySet()) {
			// Reduces to: skip when a list is given and lacks the key, so a null list keeps every
			// entry.
			if (tracerKeysList != null && (tracerKeysList == null || !tracerKeysList.contains(contextKey))) {
				continue;
			}
			result.put(contextKey, contextDataMap.get(contextKey));
		}
		// 如果租户sid为数字，转换成Long
		if (result != null && result.size() > 0 && result.containsKey(logTenantSidKey)) {
			String contextValue = (String) result.get(logTenantSidKey);			
			if (NumberUtils.isDigits(contextValue)) {
				result.replace(logTenantSidKey, Long.valueOf(contextValue));
			}
		}
		return result;
	}	
	
	public static Map<String, Object> afterLogMap(Map<String, Object> logMap){
		// server ip name
		logMap.putIfAbsent(DWLogConfig.KEY_LOG_SERVER, getLocalHostIpName());		
		return logMap;
	}	
	
	public static String getLocalHostIpName() {
		InetAddress addr = null;
		try {
			addr = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			System.out.println(_CLASSTAG+" UnknownHostException:"+e.getLocalizedMessage());
			addr = InetAddress.getLoopbackAddress();
		}
		// If the lookup above failed, addr holds the loopback address instead.
		String ip=addr.getHostAddress().toString();
		String hostName=addr.getHostName().toString();
		// Prefers the host name and falls back to the IP text.
		String result=hostName!=null && hostName!="" ?hostName: ip;
		return result;
	}
	
	// log日志绑定租户id字段
	public static String getLogTenantSidKey() {
	    return logTenantSidKey;
	}
	public static void setLogTenantSidKey(String logTenantSidKey) {
	    DWLogUtils.logTenantSidKey = logTenantSidKey;
	}
	
	private static void initLogsMongoDB() throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException{
		if(logsMongoDatabase==null){
			// Copies the reference from DWLogAppenderUtil, which is null until its initLogsMongoDB
			// has run; the null check lets a later call pick it up.
			logsMongoDatabase = DWLogAppenderUtil.getLogsMongoDatabase();
		}
	}	
	
	public static String getTraceId() {
		String traceId = "";
		String contextTraceId = MDC.get(DWLogConfig.KEY_LOG_TRACEID);
		if (StringUtils.isBlank(contextTraceId)){
			// The generated id is 32 hex characters and is not stored in the MDC, so calls without
			// a context trace id each return a new one.
			traceId = getUUID();
		} else {
			traceId = contextTraceId;
		}
		return traceId ;
	}	
	
	private static String  getUUID(){
		UUID uuid = UUID.randomUUID();
		return uuid.toString().replaceAll("-", "");
	}
	
	public static String getDistributedTransactionId() {
		// The three Seata methods only delegate to DWSeataUtils.
		return DWSeataUtils.getDtxId();
	}

	public static void setDistributedTransactionId(String xid) {
		DWSeataUtils.setDtxId(xid);
	}

	public static boolean getSeataEnabled() {
		return DWSeataUtils.getSeataEnabled();
	}
}
