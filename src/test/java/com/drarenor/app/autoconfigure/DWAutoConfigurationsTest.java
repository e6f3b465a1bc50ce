/*
 * Starts one Spring Boot context from the auto-configurations on the class path, with a temporary
 * working directory that holds the program's settings, and checks end to end that each configured
 * bean works. Order matters at start: the Mongo and HTTP servers come first because the system
 * chooses their ports, and those ports are written into the settings file before the context is
 * built. All tests share the one context and servers, which are closed after the last test.
 */
package com.drarenor.app.autoconfigure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.aiready.component.config.AiReadyAccessProperty;
import com.drarenor.aiready.component.dto.CallRequest;
import com.drarenor.aiready.component.dto.CallResponse;
import com.drarenor.aiready.component.service.RemoteCallSelector;
import com.drarenor.app.commons.DWAppDataEncryption;
import com.drarenor.app.iot.mqtt.DWMqttConfiguration;
import com.drarenor.app.iot.mqtt.callback.DWMqttAdvMessageListener;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.redis.service.DWRedisService;
import com.drarenor.http.client.DWHttpClient;
import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import standin.MongoStandIn;

import org.apache.http.client.methods.HttpGet;
import org.bson.Document;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * The registered auto-configurations with their enable settings on (in the modular program's
 * application.properties), against this machine's servers (Redis, Mosquitto) and loopback stand-ins
 * (mongo-java-server, an HTTP server).
 */
class DWAutoConfigurationsTest {

    /**
     * Excludes the JDBC and default Mongo auto-configurations, so no database connection is needed
     * and Mongo templates come only from the dynamic pool settings written below.
     */
    @SpringBootConfiguration
    @EnableAutoConfiguration(exclude = {DataSourceAutoConfiguration.class, MongoAutoConfiguration.class, MongoDataAutoConfiguration.class})
    static class Program {
    }

    @TempDir
    static Path root;

    static MongoServer mongo;
    static HttpServer http;
    static ConfigurableApplicationContext context;

    @BeforeAll
    static void start() throws Exception {
        mongo = MongoStandIn.start(0);
        InetSocketAddress mongoAddress = mongo.getLocalAddress();
        // Port 0 lets the system choose a free port, which the tests read back through
        // http.getAddress().
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/echo", ex -> {
            // The reply's securityToken is true only when the request carried a security-token
            // header, so the client test learns whether the client added it.
            byte[] body = ("{\"securityToken\":" + ex.getRequestHeaders().containsKey("security-token") + "}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        Files.createDirectories(root.resolve("application/module"));
        Files.createDirectories(root.resolve("application/conf"));
        // The logs pool is given by host, port and database, and the events pool by type and a
        // host:port cluster with no credentials, both on the Mongo server above; the random client
        // id keeps runs from sharing an MQTT client id on the local broker.
        Files.writeString(root.resolve("application/conf/application.properties"), String.join("\n",
                "appId=demoApp", "spring.data.redis.host=127.0.0.1",
                "mqttSrvHost=tcp://127.0.0.1:1883", "mqttSrvClientId=dw-test-" + UUID.randomUUID(),
                "spring.data.mongodb.dynamic.pool.logs.host=127.0.0.1",
                "spring.data.mongodb.dynamic.pool.logs.port=" + mongoAddress.getPort(),
                "spring.data.mongodb.dynamic.pool.logs.database=logs",
                "spring.data.mongodb.dynamic.pool.events.type=mongodb",
                "spring.data.mongodb.dynamic.pool.events.cluster=127.0.0.1:" + mongoAddress.getPort(),
                "spring.data.mongodb.dynamic.pool.events.database=events",
                "dap.json.number-processor-name=int-or-decimal", "aiready.call-mode=e10"));
        // Points the working directory at the temporary root before the context starts, so the
        // application folder written above is the one in use.
        System.setProperty("user.dir", root.toString());
        // No web server is started; the context only builds and wires the beans.
        context = new SpringApplicationBuilder(Program.class).web(WebApplicationType.NONE).run();
    }

    @AfterAll
    static void stop() {
        // The context closes first, so its clients let go before the servers they talk to stop.
        context.close();
        http.stop(0);
        mongo.shutdownNow();
    }

    @Test
    void mongoPoolTemplateWritesAndReads() {
        // Each pool name in the settings gives beans named after it, here logs-mongoTemplate and
        // logs-gridFsTemplate.
        MongoTemplate template = context.getBean("logs-mongoTemplate", MongoTemplate.class);
        template.insert(new Document("k", "v"), "items");
        assertEquals("v", template.findAll(Document.class, "items").get(0).get("k"));
        assertNotNull(context.getBean("logs-gridFsTemplate"));
    }

    @Test
    void clusterPoolWithoutCredentialsWritesAndReads() {
        MongoTemplate template = context.getBean("events-mongoTemplate", MongoTemplate.class);
        template.insert(new Document("k", "e"), "items");
        assertEquals("e", template.findAll(Document.class, "items").get(0).get("k"));
    }

    @Test
    void redisServiceWritesAndReads() {
        DWRedisService redis = context.getBean(DWRedisService.class);
        // A random key keeps runs apart on the shared local Redis, and the key is removed
        // afterwards.
        String key = "dw-test:" + UUID.randomUUID();
        assertTrue(redis.set(key, "v1", 60));
        assertEquals("v1", redis.get(key));
        redis.remove(key);
    }

    @Test
    void mqttMessagePublishedReachesTheListener() throws Exception {
        DWMqttConfiguration mqtt = context.getBean(DWMqttConfiguration.class);
        DWMqttAdvMessageListener listener = new DWMqttAdvMessageListener();
        String topic = "dw/test/" + UUID.randomUUID();
        mqtt.subscribe(topic, listener);
        mqtt.publish(topic, "hello");
        Object message = null;
        // getNextMessage may answer null while the message is still on its way, so it is asked up
        // to ten times; the answer is a map that holds the topic and the MqttMessage.
        for (int i = 0; i < 10 && message == null; i++) {
            message = listener.getNextMessage();
        }
        assertEquals(topic, ((Map<?, ?>) message).get("topic"));
        assertEquals("hello", new String(((MqttMessage) ((Map<?, ?>) message).get("message")).getPayload(), StandardCharsets.UTF_8));
    }

    @Test
    void httpClientCallsWithTheSecurityHeader() throws Exception {
        DWHttpClient client = context.getBean("dw-httpclient", DWHttpClient.class);
        Map<?, ?> answer = client.execute(new HttpGet("http://127.0.0.1:" + http.getAddress().getPort() + "/echo"), Map.class);
        assertEquals(Boolean.TRUE, answer.get("securityToken"));
    }

    @Test
    void jsonNumbersFollowTheChosenProcessor() {
        Map<?, ?> parsed = DWGsonProvider.getGson().fromJson("{\"a\":1,\"b\":2.345}", Map.class);
        // With int-or-decimal from the settings, 1 comes back as an Integer and 2.345 as the
        // BigDecimal 2.35, so decimals keep two places and the 5 rounds up.
        assertEquals(1, parsed.get("a"));
        assertEquals(new BigDecimal("2.35"), parsed.get("b"));
    }

    @Test
    void callModeE10ChoosesTheE10StrategyThatCallsThroughTheOverridingApiCallService() {
        RemoteCallSelector remoteCall = context.getBean(RemoteCallSelector.class);
        CallRequest request = new CallRequest();
        request.setServiceName("item.get");
        request.setBody("{}");
        CallResponse response = remoteCall.call(request);
        assertTrue(response.isSuccess());
        assertEquals(Boolean.TRUE, ((Map<?, ?>) response.getData()).get("industry_override"));
        // Switches the shared property bean to http mode at run time, which holds for the rest of
        // the context's life; the same selector then finds no service for item.get.
        context.getBean(AiReadyAccessProperty.class).setCallMode("http");
        assertEquals("No RemoteCallService holds for item.get",
                assertThrows(IllegalStateException.class, () -> remoteCall.call(request)).getMessage());
    }

    @Test
    void appDataTokenRoundTripsAndRejectsTampering() throws Exception {
        String token = DWAppDataEncryption.encode(Map.of("tenantSid", 42L, "appId", "demoApp"));
        Map<String, Object> data = DWAppDataEncryption.decode(token);
        // tenantSid must come back as a Long 42, not as another number type.
        assertEquals(42L, data.get("tenantSid"));
        assertEquals("demoApp", data.get("appId"));
        String[] parts = token.split("\\.");
        // Keeping the first two parts and replacing the last one with AAAA must make decode fail.
        assertThrows(Exception.class, () -> DWAppDataEncryption.decode(parts[0] + "." + parts[1] + ".AAAA"));
    }
}
