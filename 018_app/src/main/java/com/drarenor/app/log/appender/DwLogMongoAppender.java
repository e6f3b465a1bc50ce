package com.drarenor.app.log.appender;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.io.Serializable;
import java.text.SimpleDateFormat;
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
import org.apache.logging.log4j.core.impl.ThrowableProxy;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.core.util.Throwables;

/**
 * DwLogMongoAppender
 */
@Plugin(name = "DwLogMongoAppender", category = "Core", elementType = "appender", printObject = true)
public class DwLogMongoAppender extends AbstractAppender {

    /**
     * Static, so every appender of this class shares one formatter instance.
     */
    private static SimpleDateFormat _sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private MongoDatabase mongoDatabase;
    private MongoCollection<BasicDBObject> logsCollection;
    /**
     * Holds the trimmed entries of traceKeys, filled by setTraceKeys. It stays null while
     * traceKeys is blank.
     */
    private List<String> tracerKeysList;
    
    private String connectionUrl;
    private String userName;
    private String password;

    private String databaseName;
    private String collectionName;
    private String app;
    private String traceKeys;
 
    protected DwLogMongoAppender(String name, Filter filter, Layout<? extends Serializable> layout, 
            String databaseName, String collectionName, String server, String port, String userName, String password,
            String traceKeys) {
        super(name, filter, layout);
       
        // With a single argument, isAnyBlank is true for a null, empty or whitespace-only user
        // name, and that selects the string without credentials. Otherwise user name, colon,
        // password and an at sign come before server and port. The userName and password fields
        // themselves are not assigned here.
        if(StringUtils.isAnyBlank(userName)) {
            setConnectionUrl("mongodb://" + server + ":" + port);
        }else {
            setConnectionUrl("mongodb://"+userName+":"+password+"@" + server + ":" + port);
        }
       setDatabaseName(databaseName);
       setCollectionName(collectionName);
       // The app id comes from the appId application property, not from a plugin attribute, so a
       // missing property leaves app null.
       String app = DWApplicationConfigUtils.getProperty("appId");
       setApp(app);
       setTraceKeys(traceKeys);
    }


    public void append(LogEvent loggingEvent) {
        // Events are not written anywhere.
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

        if(collectionName == null) {
            LOGGER.error("no collectionName defined in conf.");
            return null;
        }
        
        if(server==null) {
        	server="127.0.0.1";
        }
        
        if(port==null) {
        	port="27017";
        }
        return new DwLogMongoAppender(name, filter, layout, databaseName, collectionName,server,port,userName,password,traceKeys);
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
        // Blank input leaves both traceKeys and the list unchanged. Otherwise the text is split on
        // commas and each piece trimmed, so "traceId, spanId" gives [traceId, spanId].
        // String.split drops trailing empty pieces, so "a,b," gives [a, b], while "a,,b" keeps an
        // empty middle entry.
        if (StringUtils.isNotBlank(traceKeys)) {
            this.traceKeys = traceKeys;
            this.tracerKeysList = Stream.of(traceKeys.split(",")).map(String::trim)
                    .collect(Collectors.toList());
        }
    }

    /**
     * Returns an empty map when the event has neither a throwable nor a proxy. Otherwise it holds
     * up to three entries, throw, cause and throwProxy. Each is a map with message, plus
     * stacktrace when the stack trace has elements.
     */
    private Map<String, Object> processException(LogEvent loggingEvent) {

        Map<String, Object> logException = new HashMap<>();
        Throwable logThrowable = loggingEvent.getThrown();
        if (logThrowable != null) {
            Map<String, Object> subThrowable = new HashMap<>();
            StackTraceElement[] eleStringArray = logThrowable.getStackTrace();
            if (eleStringArray != null && eleStringArray.length > 0) {
                // Throwables.toStringList splits the printed stack trace, chained causes included,
                // into one string per line.
                List<String> elements = Throwables.toStringList(logThrowable);
                subThrowable.put("stacktrace", elements);
            }

            String logMessage = logThrowable.getMessage();
            subThrowable.put("message", logMessage);
            logException.put("throw", subThrowable);


            Throwable cause = logThrowable.getCause();
            // Only an Exception cause is recorded, and an Error cause is left out. The instanceof
            // test alone already excludes null.
            if (cause != null && cause instanceof Exception) {
                Map<String, Object> causeMap = new HashMap<>();
                causeMap.put("message", cause.getMessage()); 
                StackTraceElement[] causeElementStringArray = cause.getStackTrace();
                if (causeElementStringArray != null && causeElementStringArray.length > 0) {
                    List<String> elements = Throwables.toStringList(cause);
                    causeMap.put("stacktrace", elements);
                }    
                logException.put("cause", causeMap);
            }
        }


        // The proxy entry is built independently of the throwable entry, so an event carrying both
        // yields both throw and throwProxy.
        ThrowableProxy logThrowableProxy = loggingEvent.getThrownProxy();
        if (logThrowableProxy != null) {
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
