/*
 * Opens MongoDB connections for the log and trace stores using the settings of two Log4j2
 * appenders from the current configuration. Each init method finds its appender by name, reads the
 * connection URL, database and collection name through reflection on the appender class, then
 * creates a client and caches client, database and collection in static fields. The collection
 * getters run the matching init on first use; the other getters return only what an init has
 * already cached, and null before it.
 */
package com.drarenor.app.log.utils;

import com.mongodb.BasicDBObject;
import com.mongodb.ConnectionString;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;

public class DWLogAppenderUtil {

	/**
	 * Each triple of client, database and collection is filled together by its init method and
	 * never reset here.
	 */
	private static MongoClient logsMongoClient;
	private static MongoDatabase logsMongoDatabase;
	private static MongoCollection<BasicDBObject> logsCollection;
	private static MongoClient tracesMongoClient;
	private static MongoDatabase tracesMongoDatabase;
	private static MongoCollection<BasicDBObject> tracesCollection;
	
	// 前置动态绑定
	public static void initLogsMongoDB()
			throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		if (logsMongoDatabase == null) {
			// The appender class is reached by name and reflection, so this class compiles without
			// it; the appender found below must be an instance of it or invoke throws.
			Class<?> clazz = Class.forName("com.drarenor.app.log.appender.DwMongoDBAppender");
			Method getConnMethod = clazz.getMethod("getConnectionUrl");
			Method getDBNameMethod = clazz.getMethod("getDatabaseName");
			Method getColNameMethod = clazz.getMethod("getCollectionName");
			Appender mongoAppender = getOtherAppender("logServiceLogAppender");
			String connectionUrl = (String) getConnMethod.invoke(mongoAppender);
			String dbName = (String) getDBNameMethod.invoke(mongoAppender);
			String colName = (String) getColNameMethod.invoke(mongoAppender);
			logsMongoClient = MongoClients.create(new ConnectionString(connectionUrl));
			logsMongoDatabase = logsMongoClient.getDatabase(dbName);
			logsCollection = logsMongoDatabase.getCollection(colName, BasicDBObject.class);
		}
	}

	public static void initTracesMongoDB() throws Exception {
		// Guarded on the database, not the collection; after a successful run both are set.
		if (tracesMongoDatabase == null) {
			Appender mongoAppender = getOtherAppender("logServiceTraceAppender");
			Class<?> clazz = Class.forName("com.drarenor.app.log.appender.DwMongoDBAppender");
			Method getConnMethod = clazz.getMethod("getConnectionUrl");
			Method getDBNameMethod = clazz.getMethod("getDatabaseName");
			Method getColNameMethod = clazz.getMethod("getCollectionName");
			String connectionUrl = (String) getConnMethod.invoke(mongoAppender);
			String dbName = (String) getDBNameMethod.invoke(mongoAppender);
			String colName = (String) getColNameMethod.invoke(mongoAppender);
			tracesMongoClient = MongoClients.create(new ConnectionString(connectionUrl));
			tracesMongoDatabase = tracesMongoClient.getDatabase(dbName);
			tracesCollection = tracesMongoDatabase.getCollection(colName, BasicDBObject.class);
		}
	}

	public static MongoDatabase getLogsMongoDatabase() {
		return logsMongoDatabase;
	}

	/**
	 * Initialises lazily on the first call; the checked exceptions of the init reach the caller.
	 */
	public static MongoCollection<BasicDBObject> getLogsCollection() throws Exception {
		if (logsCollection == null) {
			initLogsMongoDB();
		}
		return logsCollection;
	}

	public static MongoClient getTracesMongoClient() {
		return tracesMongoClient;
	}

	public static MongoDatabase getTracesMongoDatabase() {
		return tracesMongoDatabase;
	}
	
	public static MongoCollection<BasicDBObject> getTracesCollection() throws Exception{
		if (tracesCollection == null) {
			initTracesMongoDB();
		}
		return tracesCollection;
	}	

	/**
	 * Despite the parameter name, the value is looked up as an appender name in the active
	 * configuration of the context returned for this caller.
	 */
	public static Appender getOtherAppender(String loggerName) {
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		Configuration config = ctx.getConfiguration();
		Appender appender = config.getAppender(loggerName);
		return appender;
	}
}
