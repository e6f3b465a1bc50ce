/*
 * Runs the platform log4j2.xml against local endpoints. start installs a ConfigPool that reads
 * local properties and starts a log service and an in-memory MongoDB server. It publishes their
 * ports as the dwLogEndpoint and dwLogMongoPort system properties before the configuration is
 * built from the XML. It then reconfigures log4j through DWLog4jConfigurationSource. Both tests
 * share these servers. stop undoes each step and puts back log4j's default configuration.
 */
package com.drarenor.app.log.appender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.common.config.ConfigPool;
import com.drarenor.app.common.config.local.DWI18nPropertiesLocalReader;
import com.drarenor.app.common.config.local.LocalReader;
import com.drarenor.app.log.DWLog4jConfigurationSource;
import com.drarenor.app.log.utils.DWLogAppenderUtil;
import com.drarenor.app.log.utils.DWLogUtils;
import com.drarenor.app.service.DWServiceContext;
import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.DefaultConfiguration;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;
import org.bson.Document;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.DWSysLogStandIn;
import standin.MongoStandIn;

/**
 * The shipped platform log4j2.xml with its hosts on the stand-ins: the service I/O log goes to the
 * DWSys log service and to MongoDB, DWLogUtils' log and trace loggers to their own collections.
 */
class DWLogAppendersTest {

    private static DWSysLogStandIn logService;
    private static MongoServer mongoServer;
    private static MongoClient mongoClient;

    @BeforeAll
    static void start() throws Exception {
        ConfigPool.setInstance(new ConfigPool(new LocalReader(new DWI18nPropertiesLocalReader())));
        // Both servers are started with 0, and their ports are read back afterwards, so the URLs
        // and properties carry whatever port each one bound.
        logService = new DWSysLogStandIn(0, false);
        mongoServer = MongoStandIn.start(0);
        InetSocketAddress address = mongoServer.getLocalAddress();
        // The test's own client on the same port reads back what the appenders stored.
        mongoClient = MongoClients.create("mongodb://127.0.0.1:" + address.getPort());
        System.setProperty("dwLogEndpoint", "http://127.0.0.1:" + logService.getPort());
        System.setProperty("dwLogMongoPort", String.valueOf(address.getPort()));
        // The context passed to XmlConfiguration is the one the LogManager loggers in the tests
        // use, so reconfiguring it redirects their output.
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configurator.reconfigure(new XmlConfiguration(context, new DWLog4jConfigurationSource(
                new FileInputStream("024_app/platform/conf/log4j2.xml"))));
    }

    @AfterAll
    static void stop() {
        // Resetting to the default configuration stops later tests in the JVM from logging to
        // servers that are about to close.
        Configurator.reconfigure(new DefaultConfiguration());
        ConfigPool.setInstance(null);
        System.clearProperty("dwLogEndpoint");
        System.clearProperty("dwLogMongoPort");
        mongoClient.close();
        mongoServer.shutdownNow();
        logService.close();
    }

    @Test
    void serviceLogReachesTheLogServiceAndMongo() {
        // traceId is a key that the Mongo appender copies; secret is one it must leave out, as
        // asserted below. clearMap runs in finally so neither key leaks into later logging on this
        // thread.
        ThreadContext.put("traceId", "trace-1");
        ThreadContext.put("secret", "not a trace key");
        try {
            // The logger is named after the service interceptor class, so the configuration routes
            // this single message as a service I/O log to both the log service and service_logs.
            LogManager.getLogger("com.drarenor.app.container.ServicePublicMethodLogInterceptor").info("io>result[1]{1}>done");
        } finally {
            ThreadContext.clearMap();
        }

        // Exactly one body has reached the log service; it is JSON whose message object holds the
        // logged text as defaultMessage.
        assertEquals(1, logService.getReceived().size());
        JSONObject posted = new JSONObject(logService.getReceived().get(0));
        assertEquals("io>result[1]{1}>done", posted.getJSONObject("message").getString("defaultMessage"));
        assertEquals("DwLogAppender", posted.getString("appender"));
        assertEquals("INFO", posted.getString("level"));

        // The stored document also nests the text under message.defaultMessage, while its appender
        // name differs from the HTTP one.
        Document stored = mongoClient.getDatabase("dwlog").getCollection("service_logs").find().first();
        assertEquals("io>result[1]{1}>done", ((Document) stored.get("message")).getString("defaultMessage"));
        assertEquals("DwLogMongoAppender-str", stored.getString("appender"));
        assertEquals("trace-1", stored.getString("traceId"), "traceKeys pass the trace id");
        assertTrue(!stored.containsKey("secret"), "other context keys stay out");
    }

    @Test
    void logAndTraceLoggersWriteTheirOwnCollections() throws Exception {
        // Here the trace id comes from DWServiceContext rather than ThreadContext; remove in
        // finally clears it for the thread.
        DWServiceContext.getContext().setTraceId("trace-2");
        try {
            // A map argument goes to the "-map" appender and the plain string at the ERROR call
            // goes to "-str". The lowercase "info" level is stored as "INFO".
            DWLogUtils.writeLogLog("info", new HashMap<>(Map.of("action", "login")));
            DWLogUtils.writeTraceLog("WARN", new HashMap<>(Map.of("step", "checked")));
            DWLogUtils.writeLogLog("ERROR", "plain text");
        } finally {
            DWServiceContext.getContext().remove();
        }

        // Reads go through DWLogAppenderUtil's own collection handles and are cross-checked with
        // the direct client further down.
        BasicDBObject map = DWLogAppenderUtil.getLogsCollection().find(new BasicDBObject("action", "login")).first();
        assertEquals("DwMongoDBAppender-map", map.getString("appender"));
        assertEquals("trace-2", map.getString("traceId"));
        assertEquals("INFO", map.getString("level"));
        BasicDBObject text = DWLogAppenderUtil.getLogsCollection().find(new BasicDBObject("level", "ERROR")).first();
        assertEquals("plain text", text.getString("defaultMessage"));
        assertEquals("DwMongoDBAppender-str", text.getString("appender"));

        MongoDatabase dwlog = mongoClient.getDatabase("dwlog");
        // logs holds exactly two documents, the map one and the plain text one, and traces holds
        // the single step document.
        assertEquals(2, dwlog.getCollection("logs").countDocuments());
        assertEquals(1, dwlog.getCollection("traces").countDocuments(new Document("step", "checked")));
        assertEquals(1, DWLogAppenderUtil.getTracesCollection().countDocuments());
        // None of the log or trace messages were sent to the log service.
        assertEquals(0, logService.getReceived().stream().filter(body -> body.contains("login")).count());
    }
}
