/*
 * Connects to MongoDB for log storage, using the connection URL, database name and collection name
 * held by the log4j appender called logServiceLogAppender. initLogsMongoDB finds that appender,
 * reads its three settings by reflection, and stores the client, database and collection in static
 * fields that every caller shares. It then calls initLogIndex, which needs those fields to be set
 * already.
 */
package com.drarenor.app.log.config;

import com.drarenor.app.log.ConfigurationUpdater;
import com.drarenor.app.log.DWLoggerContext;
import com.drarenor.app.log.DWLoggerContextFactory;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.config.Configuration;
import org.bson.Document;

public class StorageFacotry {
	/**
	 * These stay null until initLogsMongoDB runs, and a null logsMongoDatabase marks that no
	 * connection has been made yet.
	 */
	private static MongoClient logsMongoClient;
	private static MongoDatabase logsMongoDatabase;
	private static MongoCollection<BasicDBObject> logsCollection;
	private MongoClient tracesMongoClient;
	private MongoDatabase tracesMongoDatabase;
	private MongoCollection<BasicDBObject> tracesCollection;
	
	@SuppressWarnings("unchecked")
	public static void initLogsMongoDB() throws ClassNotFoundException, 
												NoSuchMethodException, 
												IllegalAccessException, 
												InvocationTargetException {
		// Only the first call connects, and later calls reuse the static client and collection.
		if (logsMongoDatabase == null) {
			// The appender class is resolved by name, so its settings are read through reflection
			Class<?> clazz = (Class<Appender>) Class.forName("com.drarenor.app.log.appender.DwMongoDBAppender");
			Method getConnMethod = clazz.getMethod("getConnectionUrl");
			Method getDBNameMethod = clazz.getMethod("getDatabaseName");
			Method getColNameMethod = clazz.getMethod("getCollectionName");
			
			Appender mongoAppender;
			// Once the custom context factory's settings are done, the appender comes from that
			// context's configuration; otherwise it comes from log4j's current context.
			if (DWLoggerContextFactory.isSettingDone()) {
	            Logger logger = DWLoggerContext.getContext().getLogger(ConfigurationUpdater.class.getName());
	            Configuration config = logger.getContext().getConfiguration();
	            mongoAppender = config.getAppenders().get("logServiceLogAppender");
			} else {
				org.apache.logging.log4j.core.LoggerContext ctx = (org.apache.logging.log4j.core.LoggerContext) LogManager.getContext(false);
				Configuration config = ctx.getConfiguration();
				mongoAppender = config.getAppender("logServiceLogAppender");
			}
			
			String connectionUrl = (String) getConnMethod.invoke(mongoAppender);
			String dbName = (String) getDBNameMethod.invoke(mongoAppender);
			String colName = (String) getColNameMethod.invoke(mongoAppender);
	
            MongoClientURI connectionString = new MongoClientURI(connectionUrl);
            logsMongoClient = new MongoClient(connectionString);
            logsMongoDatabase = logsMongoClient.getDatabase(dbName);
            logsCollection = logsMongoDatabase.getCollection(colName, BasicDBObject.class);
            // This must come after logsCollection is assigned, because initLogIndex reads that
            // field.
            initLogIndex();
		}
	}
	
	private static void initLogIndex() {
		// The count is found by walking the index list: a new collection with only the _id index
		// gives 1, so the index is created, while a collection that already has the appId/time
		// index gives 2 and is left alone.
		int indexCount = 0;
		for (Document index : logsCollection.listIndexes()){
			indexCount = indexCount + 1;
		}
		
		// Only the default index exists, so add the appId/time index
		if (indexCount <= 1){
			Map<String, Object> indexMap1 = new HashMap<String, Object>();
			indexMap1.putIfAbsent("appId", 1);
			indexMap1.putIfAbsent("time", -1);
			logsCollection.createIndex(new Document(indexMap1));
		}
	}
}
