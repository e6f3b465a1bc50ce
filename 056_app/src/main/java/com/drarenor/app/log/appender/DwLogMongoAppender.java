/*
 * Writes each Log4j2 event as one document into a MongoDB collection, as the DwLogMongoAppender
 * plugin. createAppender checks the attributes and fills in defaults, and the constructor builds
 * the connection URL and the trace key list. The first append opens the client, database and
 * collection handles, which later calls reuse. Each append merges, in this order, context entries
 * filtered with the trace keys, exception details for ERROR and FATAL events, the fields from
 * DWLogUtils.initLogMap, the basic event fields and the message, then inserts the result; because
 * putAll overwrites and putIfAbsent does not, that order decides which source wins for a shared
 * key.
 */
package com.drarenor.app.log.appender;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.log.utils.DWLogUtils;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.impl.ThrowableProxy;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.core.util.Throwables;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.ObjectMessage;

@Plugin(name="DwLogMongoAppender",category="Core",elementType ="appender",printObject = true)
public class DwLogMongoAppender extends AbstractAppender {

	/**
	 * Static, so every instance shares this single formatter; it is not thread-safe, so it is used
	 * only under a lock on itself.
	 */
	private static SimpleDateFormat _sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Client, database and collection stay null until the first append opens them from
	 * connectionUrl, databaseName and collectionName.
	 */
	private MongoClient mongoClient;
	private MongoDatabase mongoDatabase;
	private MongoCollection<BasicDBObject> logsCollection;
	/**
	 * Trimmed keys parsed by setTraceKeys; stays null when traceKeys is blank.
	 */
	private List<String> tracerKeysList;

	private String connectionUrl;
	private String userName;
	private String password;
	private String databaseName;
	private String collectionName;
	private String app;
	private String traceKeys;

	protected DwLogMongoAppender(String name, Filter filter,
								 Layout<? extends Serializable> layout,
								 String databaseName,
								 String collectionName,
								 String server,
								 String port,
								 String userName,
								 String password,
								 String traceKeys
	) {
		super(name, filter, (Layout<? extends Serializable>) layout);

		// connectionUrl
		if (StringUtils.isAnyBlank(userName)) {
			// isAnyBlank with one argument is true for a null, empty or whitespace-only userName,
			// and such a name gives a URL with no credentials.
			this.setConnectionUrl("mongodb://" + server + ":" + port);
		} else {
			this.setConnectionUrl("mongodb://" + userName + ":" + password + "@" + server + ":" + port);
		}

		this.setDatabaseName(databaseName);
		this.setCollectionName(collectionName);
		// appId is read from the application configuration, not taken from a plugin attribute.
		String app = DWApplicationConfigUtils.getProperty("appId");
		this.setApp(app);
		this.setTraceKeys(traceKeys);
	}

	@Override
	public void append(LogEvent loggingEvent) {
		// A null mongoDatabase marks an unopened connection; after the first event all three
		// handles are reused.
		if (mongoDatabase == null) {
			MongoClientURI connectionString = new MongoClientURI(connectionUrl);
			mongoClient = new MongoClient(connectionString);
			mongoDatabase = mongoClient.getDatabase(databaseName);
			logsCollection = mongoDatabase.getCollection(collectionName, BasicDBObject.class);
		}

		boolean logMessageFreezen = false;

		Map<String, Object> logMap = new HashMap<>();

		// 获取上下文参数
		Map<String, String> contextDataMap = loggingEvent.getContextData().toMap();
		if (contextDataMap.size() > 0) {
			// Context data is passed through DWLogUtils.filterEventContextMap with the trace keys,
			// and only what that call returns is copied into the map.
			Map<String, Object> eventContext = DWLogUtils.filterEventContextMap(contextDataMap, tracerKeysList);
			if (eventContext.size() > 0) {
				String logMessageType = (String) eventContext.get("logType");
				// A logType of "freezen", in any letter case, is removed, so that key is not
				// written to the document.
				if (logMessageType != null && logMessageType.equalsIgnoreCase("freezen")) {
					eventContext.remove("logType");
					logMessageFreezen = true;
				}
				// Copied before any other source, so the putIfAbsent calls below keep a context
				// value for appId, time, level, loggerName or appender; for example, a context
				// appId of "x" is stored instead of the configured one.
				logMap.putAll(eventContext);
			}
		}

		//加入异常
		if (loggingEvent.getLevel().isMoreSpecificThan(Level.ERROR)) {
			// isMoreSpecificThan(ERROR) holds for ERROR and FATAL, so events at lower levels never
			// carry an "exception" entry.
			Map<String, Object> logException = this.processException(loggingEvent);
			// processException returns an empty map when the event has neither a throwable nor a
			// throwable proxy, hence the size check.
			if (logException != null && logException.size() > 0) {
				logMap.put("exception", logException);
			}
		}

		// 初始化 map
		Map<String, Object> initMap = new HashMap<>();
		DWLogUtils.initLogMap(initMap);
		// This putAll overwrites any context or exception entry that shares a key with initMap.
		logMap.putAll(initMap);


		// 加入基础info信息
		logMap.putIfAbsent("appId", this.getApp());
		synchronized (_sdf) {
			logMap.putIfAbsent("time", _sdf.format(new Date()));
		}
		logMap.putIfAbsent("level", loggingEvent.getLevel().toString());
		logMap.putIfAbsent("loggerName", loggingEvent.getLoggerName());

		//判断是否对象 objectMessage
		Message message = loggingEvent.getMessage();
		// A null message leaves out both "message" and "appender".
		if (message != null) {
			if (message instanceof ObjectMessage) {
				logMap.putIfAbsent("appender", "DwLogMongoAppender-map");
				Object parameter = ((ObjectMessage) message).getParameter();
				// A Map parameter is stored as the nested message; any other object is reduced to
				// its toString under "defaultMessage".
				if (parameter instanceof Map) {
					logMap.putIfAbsent("message", parameter);
				} else {
					Map<String, Object> map = new HashMap<>();
					map.putIfAbsent("defaultMessage", parameter.toString());
					logMap.putIfAbsent("message", map);
				}
				// afterLogMap runs only for ObjectMessage events, and only after the message is in
				// place.
				DWLogUtils.afterLogMap(logMap);
			} else {
				logMap.putIfAbsent("appender", "DwLogMongoAppender-str");
				Map<String, Object> map = new HashMap<>();
				String msg = message.getFormattedMessage();
				map.putIfAbsent("defaultMessage", msg);
				logMap.putIfAbsent("message", map);
			}
		}

		//把MAP处理得到的 logMap  放入 mongoDb
		BasicDBObject document = new BasicDBObject();
		// The finished map is copied into a BasicDBObject; insertOne runs on the logging thread
		// and its exceptions are not caught here.
		document.putAll(logMap);
		logsCollection.insertOne(document);
	}

	@PluginFactory
	public static DwLogMongoAppender createAppender(@PluginAttribute("name") String name,
													@PluginElement("Filter") final Filter filter,
													@PluginElement("Layout") Layout<? extends Serializable> layout,
													@PluginAttribute("databaseName") String databaseName,
													@PluginAttribute("collectionName") String collectionName,
													@PluginAttribute("server") String server,
													@PluginAttribute("port") String port,
													@PluginAttribute("userName") String userName,
													@PluginAttribute("password") String password,
													@PluginAttribute("traceKeys") String traceKeys) {
		if (name == null) {
			LOGGER.error("no name defined in conf.");
			return null;
		}

		if (layout == null) {
			layout = PatternLayout.createDefaultLayout();
		}

		if (databaseName == null) {
			LOGGER.error("no databaseName defined in conf.");
			return null;
		}

		if (collectionName == null) {
			LOGGER.error("no collectionName defined in conf.");
			return null;
		}

		if (server == null) {
			server = "127.0.0.1";
		}

		if (port == null) {
			port = "27017";
		}

		return new DwLogMongoAppender(name, filter, layout, databaseName, collectionName, server, port, userName, password, traceKeys);
	}

	public String getConnectionUrl() {
		return connectionUrl;
	}

	public void setConnectionUrl(String connectionUrl) {
		this.connectionUrl = connectionUrl;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public String getCollectionName() {
		return collectionName;
	}

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public String getTraceKeys() {
		return traceKeys;
	}

	public void setTraceKeys(String traceKeys) {
		// A blank traceKeys is ignored and leaves any earlier value; otherwise it is split on
		// commas and each part trimmed, so " a, b" becomes ["a", "b"].
		if (StringUtils.isNotBlank(traceKeys)) {
			this.traceKeys = traceKeys;
			tracerKeysList = Stream.of(traceKeys.split(",")).map(String::trim).collect(Collectors.toList());
		}
	}

	/**
	 * Builds up to three entries: "throw" for the thrown exception, "cause" for its direct cause
	 * and "throwProxy" for the event's throwable proxy. Each nested map holds a message and, when
	 * the stack is non-empty, the stack trace as the list of lines from Throwables.toStringList.
	 */
	private Map<String, Object> processException(LogEvent loggingEvent){
		Map<String, Object> logException = new HashMap<>();

		Throwable logThrowable = loggingEvent.getThrown();
		if(logThrowable != null){
			Map<String, Object> subException = new HashMap<>();
			StackTraceElement[] eleStringArray = logThrowable.getStackTrace();
			if (eleStringArray != null && eleStringArray.length > 0) {
				List<String> elements = Throwables.toStringList(logThrowable);
				subException.put("stacktrace", elements);
			}
			String logMessage = logThrowable.getMessage();
			subException.put("message", logMessage);
			logException.put("throw", subException);

			// 获取引起异常的 cause
			Throwable cause = logThrowable.getCause();
			// Only a cause that is an Exception is recorded, so an Error cause is left out, and
			// just one level of cause is followed.
			if(cause != null && cause instanceof Exception){
				Map<String,Object> causeMap = new HashMap<>();
				causeMap.put("message",cause.getMessage());
				StackTraceElement[] causeElementStringArray = cause.getStackTrace();
				if (causeElementStringArray!=null && causeElementStringArray.length>0){
					List<String> elements = Throwables.toStringList(cause);
					causeMap.put("stacktrace", elements);
				}
				logException.put("cause",causeMap);
			}
		}

		ThrowableProxy logThrowableProxy = loggingEvent.getThrownProxy();
		if(logThrowableProxy != null){
			Map<String, Object> subThrowableProxy = new HashMap<>();
			StackTraceElement[] eleStringArray = logThrowableProxy.getStackTrace();
			if (eleStringArray != null && eleStringArray.length > 0) {
				List<String> elements = Throwables.toStringList(logThrowableProxy.getThrowable());
				subThrowableProxy.put("stacktrace", elements);
			}
			subThrowableProxy.put("message", logThrowableProxy.getMessage());
			logException.put("throwProxy", subThrowableProxy);
		}
		return logException;
	}
}
