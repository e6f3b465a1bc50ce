/*
 * Log4j 2 appender plugin configured with MongoDB connection settings and trace keys, like
 * DwLogMongoAppender. It differs in having a per-instance date formatter, a different user-name
 * test and no server or port defaults. createAppender requires name, databaseName and
 * collectionName and defaults the layout. The constructor builds a mongodb connection string,
 * stores the database and collection names, splits the trace keys and reads the app id from
 * application config. append accepts events and stores nothing.
 */
package com.drarenor.app.log.appender;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.List;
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

/**
 * DwMongoDBAppender
 */
@Plugin(name = "DwMongoDBAppender", category = "Core", elementType = "appender", printObject = true)
public class DwMongoDBAppender extends AbstractAppender {

    /**
     * Each appender instance has its own formatter, unlike the static one in DwLogMongoAppender.
     */
    private SimpleDateFormat _sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private MongoDatabase mongoDatabase;
    private MongoCollection<BasicDBObject> logsCollection;
    private List<String> tracerKeysList;
    
    private String connectionUrl;
    private String userName;
    private String password;

    private String databaseName;
    private String collectionName;
    private String app;
    private String traceKeys;
 
    protected DwMongoDBAppender(String name, Filter filter, Layout<? extends Serializable> layout, 
            String databaseName, String collectionName, String server, String port, String userName, String password,
            String traceKeys) {
        super(name, filter, layout);
       
       
       // Credentials are included when the user name is non-null and non-empty. A whitespace-only
       // name counts as present here, whereas DwLogMongoAppender treats it as blank and omits
       // credentials. The userName and password fields are not assigned.
       if(userName != null && !userName.isEmpty()){
           setConnectionUrl("mongodb://"+userName+":"+password+"@" + server + ":" + port);
       }else{
           setConnectionUrl("mongodb://" + server + ":" + port);
       }

       setDatabaseName(databaseName);
       setCollectionName(collectionName);
       setTraceKeys(traceKeys);
       // The app id comes from the appId application property rather than a plugin attribute, so a
       // missing property leaves app null.
       String app = DWApplicationConfigUtils.getProperty("appId");
       setApp(app);
    }


    public void append(LogEvent loggingEvent) {
        // Events are not written anywhere.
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

        // A null name, databaseName or collectionName makes the factory return null, so no
        // appender is built. A null layout becomes the default pattern layout.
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

        if(collectionName == null) {
            LOGGER.error("no collectionName defined in conf.");
            return null;
        }
        // Server and port are passed on as given, with no defaults, so a missing attribute appears
        // as the text null in the connection string.
        return new DwMongoDBAppender(name, filter, layout, databaseName, collectionName,server,port,userName,password,traceKeys);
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
        // Blank input leaves traceKeys and tracerKeysList unchanged. Otherwise the text is split
        // on commas and each piece trimmed, so "orderId, userId" becomes [orderId, userId], and a
        // trailing comma adds no entry.
        if (StringUtils.isNotBlank(traceKeys)) {
            this.traceKeys = traceKeys;
            this.tracerKeysList = Stream.of(traceKeys.split(",")).map(String::trim)
                    .collect(Collectors.toList());
        }
    }

    
}
