/*
 * Writes Log4j2 events into a MongoDB collection as the DwMongoDBAppender plugin, opening the
 * client on the first append and reusing it. Each append builds a map from the filtered context
 * data, DWLogUtils.initLogMap and the basic event fields, then lets the message decide the
 * document's shape. An ObjectMessage whose parameter is a Map yields a document of that map's own
 * entries, with the built map placed before them unless the event is marked "freezen". Any other
 * message yields the built map plus its formatted text under "defaultMessage". Unlike
 * DwLogMongoAppender, it records no exception details.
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
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.ObjectMessage;
import org.apache.logging.log4j.message.SimpleMessage;

@Plugin(name="DwMongoDBAppender",category="Core",elementType ="appender",printObject = true)
public class DwMongoDBAppender extends AbstractAppender {

	/**
	 * A per-instance formatter, locked while formatting because SimpleDateFormat is not
	 * thread-safe.
	 */
	private SimpleDateFormat _sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private MongoClient mongoClient;
    private MongoDatabase mongoDatabase;
    private MongoCollection<BasicDBObject> logsCollection;
    /**
     * Trimmed trace keys; null until a non-blank traceKeys is set.
     */
    private List<String> tracerKeysList;
	
	private String connectionUrl;
	private String userName;
	private String password;
	private String databaseName;
	private String collectionName;
	private String app;
	private String traceKeys;
	
	protected DwMongoDBAppender(String name, Filter filter,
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
		if(userName != null && !userName.isEmpty()) {
			this.setConnectionUrl("mongodb://"+userName+":"+password+"@"+server+":"+port);
		}else {
			this.setConnectionUrl("mongodb://"+server+":"+port);
		}
		
		this.setDatabaseName(databaseName);
		this.setCollectionName(collectionName);
		this.setTraceKeys(traceKeys);
		// appId comes from the application configuration, not from a plugin attribute.
		String app = DWApplicationConfigUtils.getProperty("appId");
		this.setApp(app);

	}
	
	@Override
	public void append(LogEvent loggingEvent) {
        // 初始化mongodb连接
        if(mongoDatabase == null) {
            // A null mongoDatabase marks an unopened connection; the three handles are opened once
            // and reused.
            MongoClientURI connectionString = new MongoClientURI(this.connectionUrl);
            mongoClient = new MongoClient(connectionString);
            mongoDatabase = mongoClient.getDatabase(this.databaseName);
            logsCollection = mongoDatabase.getCollection(this.collectionName, BasicDBObject.class);
        }

        boolean logMessageFreezen = false;
        
        Map<String, Object> logMap = new HashMap<String, Object>();
        Map<String, String> contextDataMap = loggingEvent.getContextData().toMap();
        if(contextDataMap.size()>0) {
        	Map<String, Object> eventContext = DWLogUtils.filterEventContextMap(contextDataMap, this.tracerKeysList);
        	if(eventContext.size()>0) {
        		// 日志消息类型为被冻结
        		String logMessageType = (String) eventContext.get("logType");
        		// "freezen" is matched in any letter case; unlike DwLogMongoAppender, the logType
        		// entry stays in the map.
        		if(logMessageType != null && logMessageType.equalsIgnoreCase("freezen")) {
        			logMessageFreezen = true;
        		}

        		// 上下文内容加入log
        		logMap.putAll(eventContext);
        	}
        }

        // 初始化日志属性 map
        Map<String,Object> initMap = new HashMap<String,Object>();
        // initMap is copied after the context entries, so its values win for shared keys, while
        // the putIfAbsent calls below keep any value already present.
        DWLogUtils.initLogMap(initMap);
        
        // 加入初始化属性map
        logMap.putAll(initMap);

 		// 加入过程信息
		logMap.putIfAbsent("appId", this.getApp());
		String time;
		synchronized (_sdf) {
			time = _sdf.format(new Date());
		}
		logMap.putIfAbsent("time", time);
        logMap.putIfAbsent("level", loggingEvent.getLevel().toString());
        logMap.putIfAbsent("loggerName", loggingEvent.getLoggerName());
        
        // 获取日志内容消息message,并提取
        Message message = loggingEvent.getMessage();
        if(message instanceof ObjectMessage){
			Object parameter = ( (ObjectMessage) message).getParameter();
			if(parameter instanceof Map){
				// The parameter is cast to Map<String, Object> without a check; for a frozen event
				// the document gets none of the built map, and afterLogMap is not applied to the
				// parameter map.
				Map<String, Object> map = (Map<String, Object>) parameter;

		        // 准备实际用于插入mongo数据的bson文档 document
		        BasicDBObject document = new BasicDBObject();
		        
		        // 冻结状态下的日志消息不记录文档属性
		        if(!logMessageFreezen) {
		        	// 文档加入上下文属性map
        			document.putAll(logMap);

                    //文档加入过程信息
                    DWLogUtils.afterLogMap(map);
				}
				// Order matters: "appender" overwrites any value copied from the built map, and
				// putAll(map) runs last, so the caller's own keys win; for example, a map
				// {"level": "X"} replaces the event level in the document.
				document.put("appender", "DwMongoDBAppender-map");
		        document.putAll(map);

				logsCollection.insertOne(document);
			}
        }else {
          // For a message that is not an ObjectMessage, the text sits at the top level under
          // "defaultMessage" rather than nested under "message".
          String msg = message.getFormattedMessage();
			// put, not putIfAbsent, so this replaces any "appender" from the context or initMap.
			logMap.put("appender", "DwMongoDBAppender-str");
			logMap.putIfAbsent("defaultMessage", msg);

			// afterLogMap sees the complete map, including "appender" and "defaultMessage", before
			// it is copied into the document.
			DWLogUtils.afterLogMap(logMap);

          BasicDBObject document = new BasicDBObject();
          document.putAll(logMap);
          logsCollection.insertOne(document);
        }
	}
    
    @PluginFactory
    public static DwMongoDBAppender createAppender(@PluginAttribute("name") String name,
                                                    @PluginElement("Filter") final Filter filter,
                                                    @PluginElement("Layout") Layout<? extends Serializable> layout,
                                                    @PluginAttribute("databaseName") String databaseName,
                                                    @PluginAttribute("collectionName") String collectionName,
                                                    @PluginAttribute("server") String server,
                                                    @PluginAttribute("port") String port,
                                                    @PluginAttribute("userName") String userName,
                                                    @PluginAttribute("password") String password,
                                                    @PluginAttribute("traceKeys") String traceKeys) {
        // Returns null, so no appender is built, when name, databaseName or collectionName is
        // missing; server and port get no defaults here and go into the URL as given.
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
        
        return new DwMongoDBAppender(name, filter, layout, databaseName, collectionName, server, port, userName, password, traceKeys);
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
		// commas and trimmed, so "a, b" becomes ["a", "b"].
		if(StringUtils.isNotBlank(traceKeys)) {
			this.traceKeys = traceKeys;
			this.tracerKeysList = Stream.of(traceKeys.split(",")).map(String::trim).collect(Collectors.toList());
		}
	}
}
