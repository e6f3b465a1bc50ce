/*
 * Starts StatisticsCenterEntryPoint on a random port from a temporary root holding
 * application.properties, a copied spring-application.xml and a demo module built by
 * ModuleFolders.demoModule. An ApolloConfigStandIn serves the application namespace for demoApp,
 * and a MariaDB database dap_modular is prepared before the context loads. The properties also
 * point Spring at Redis on 127.0.0.1. The tests cover several paths: modular-mode detection and an
 * HTTP call to IDemoService, and a cached container call that leaves a Redis key. They also cover
 * a module MyBatis mapper that inserts and reads a row, and a remote value change reaching
 * ConfigPool and a registered listener.
 */
package com.drarenor.app.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.autoconfigure.condition.DWModularModeCondition;
import com.drarenor.app.cloud.resources.StatisticsCenterEntryPoint;
import com.drarenor.app.common.DWPathUtils;
import com.drarenor.app.common.config.ConfigPool;
import com.drarenor.app.common.config.remote.listener.Change;
import com.drarenor.app.common.config.remote.listener.ChangeType;
import com.drarenor.app.common.config.remote.listener.DWPropertiesChangeEvent;
import com.drarenor.app.common.config.remote.listener.ListenerRegister;
import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.module.spring.DWModuleSpringUtils;
import com.drarenor.app.service.DWServiceContext;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.jayway.jsonpath.JsonPath;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ApolloConfigStandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * Modular mode of the web program (StatisticsCenterEntryPoint, served through MockMvc over its filter
 * chain): a Spring Boot program started in a backend folder with one module under
 * application/module finds the module's service (its jar, its module.properties and spring-module.xml)
 * and answers a call through the container; its MyBatis mapper runs on the program's session factory.
 */
@SpringBootTest(classes = StatisticsCenterEntryPoint.class, webEnvironment = WebEnvironment.RANDOM_PORT)
class DWModularModeTest {

    @TempDir
    static Path root;

    @LocalServerPort
    int port;

    @Autowired
    ConfigurableApplicationContext context;

    static ApolloConfigStandIn apollo;

    /**
     * The random suffix gives each run its own appId. The Redis key in the cache test contains it,
     * so runs do not share a cache entry.
     */
    static final String APP_ID = "demoApp-" + UUID.randomUUID();

    @BeforeAll
    static void start() throws Exception {
        apollo = new ApolloConfigStandIn(0);
        // These are the initial remote values. shared is also set locally to local, and the
        // assertion expects remote to win under configPolicy=remote_first.
        apollo.put("demoApp", "application", Map.of("remoteKey", "v1", "shared", "remote"));
        // dap.mybatis.basePackage=demo.mapper is the package the module's mapper is in, and
        // serverPort=0 leaves the port to the test's random one.
        ModuleFolders.write(root, "application/conf/application.properties", "appId=" + APP_ID + "\nserverPort=0\nshared=local\n"
                + "spring.data.redis.host=127.0.0.1\n"
                + "jdbcDriverClassName=org.mariadb.jdbc.Driver\ndbUrl=jdbc:mariadb://127.0.0.1:3306/dap_modular\ndbUsername=root\ndbPassword=\n"
                + "dbConnectionInitialSize=1\ndbConnectionMinIdle=1\ndbConnectionMaxTotal=8\ndbConnectionMaxWaitMillis=10000\n"
                + "configCenterUrl=" + apollo.getUrl() + "\nconfigPolicy=remote_first\nisRemoteConfigOn=true\n"
                + "APPIMAGENAME=demoApp\nPLATFORM=1.0\nSMALLVERSION=1.0\ndap.mybatis.basePackage=demo.mapper\n");
        // The config client's cache directory is placed under the temporary root.
        System.setProperty("apollo.cache-dir", root.resolve("apollo-cache").toString());
        // the statistics center's tables, which the program reads at start
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "");
                Statement statement = connection.createStatement()) {
            // The database is kept across runs, so demo_note is created only if missing and then
            // emptied. Otherwise the insert of id 7 would meet the row from a previous run.
            statement.execute("CREATE DATABASE IF NOT EXISTS dap_modular");
            statement.execute("USE dap_modular");
            statement.execute("CREATE TABLE IF NOT EXISTS demo_note (id BIGINT PRIMARY KEY, text VARCHAR(20), tenantsid BIGINT)");
            statement.execute("DELETE FROM demo_note");
            for (String schema : new String[] { "sql/dw_rdbms.sql", "sql/crusc_indicator.sql", "sql/crusc_data_sync_configuration.sql" }) {
                ScriptUtils.executeSqlScript(connection, new ClassPathResource(schema));
            }
        }
        Files.copy(Path.of("024_app/src/main/resources/spring-application.xml"), root.resolve("application/conf/spring-application.xml"));
        // The demo module folder supplies the service, its properties and its Spring file.
        ModuleFolders.demoModule(root.resolve("application/module/demo"));
        // user.dir is set last, so the program finds application/conf and application/module under
        // the root when it starts.
        System.setProperty("user.dir", root.toString());
    }

    @AfterAll
    static void stop() {
        apollo.close();
    }

    @Test
    void moduleServiceAnswersACallToTheProgram() throws Exception {
        // isModularMode is checked before and after setting dap.enableSimplifiedMode, which
        // switches the answer to false. The property is cleared at once so later checks see
        // modular mode again.
        assertTrue(DWModularModeCondition.isModularMode());
        System.setProperty("dap.enableSimplifiedMode", "true");
        assertFalse(DWModularModeCondition.isModularMode());
        System.clearProperty("dap.enableSimplifiedMode");
        // appId comes from the local file, not from the remote namespace.
        assertEquals(APP_ID, context.getEnvironment().getProperty("appId"));
        // A POST of {"name":"dap"} to hello must answer "hello dap!" under response.
        HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + port + "/restful/service/demo/IDemoService/hello"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"dap\"}")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, answer.statusCode(), answer.body());
        assertEquals("hello dap!", JsonPath.read(answer.body(), "$.response"));
    }

    @Test
    void cachedServiceCallIsServedFromRedisTheSecondTime() throws Exception {
        // The cache key is "dwapiplatform::demo_" followed by the appId.
        String key = "dwapiplatform::demo_" + APP_ID;
        StringRedisTemplate redis = new StringRedisTemplate(context.getBean(RedisConnectionFactory.class));
        // The key is deleted first, so the first call is not served from an earlier entry.
        redis.delete(key);
        // Both calls return 1, and the key exists afterwards. It is deleted again at the end so no
        // entry is left behind.
        assertEquals(1, invoke("count"));
        assertEquals(1, invoke("count"));
        assertTrue(redis.hasKey(key));
        redis.delete(key);
    }

    @Test
    @SuppressWarnings("unchecked")
    void moduleMapperWritesAndReadsThroughTheProgramsMyBatis() throws Exception {
        // The module context has its own class loader. The mapper and entity classes are loaded by
        // name because they exist only in the module's jar.
        ApplicationContext module = DWModuleSpringUtils.getModuleSpringContext("demo");
        ClassLoader loader = module.getClassLoader();
        BaseMapper<Object> mapper = (BaseMapper<Object>) module.getBean(loader.loadClass("demo.mapper.DemoNoteMapper"));
        // The profile with tenantSid is set on the thread's service context before the mapper
        // runs.
        DWServiceContext.getContext().setProfile(new HashMap<>(Map.of("tenantSid", 1001L)));
        // The entity is built with id 7 and text "note", and the insert must affect one row.
        assertEquals(1, mapper.insert(loader.loadClass("demo.mapper.DemoNote").getConstructor(Long.class, String.class).newInstance(7L, "note")));
        // The row read back by id 7 must print as "note".
        assertEquals("note", String.valueOf(mapper.selectById(7L)));
    }

    private static Object invoke(String method) throws Exception {
        // The service is called through the container with module, service and method names, empty
        // JSON parameters and an empty map.
        return DWContainerContext.getInstance().invoke("demo", "IDemoService", method, new DWDefaultParameters("{}"), Collections.emptyMap());
    }

    @Test
    void remoteValueChangeReachesConfigPoolAndListener() throws Exception {
        assertEquals("v1", applicationProperty("remoteKey"));
        assertEquals("remote", applicationProperty("shared"));
        List<DWPropertiesChangeEvent> events = new CopyOnWriteArrayList<>();
        // The listener is registered before the remote value changes, so it receives the update
        // event.
        ListenerRegister.addApplicationPropertiesChangeListener(events::add);
        apollo.put("demoApp", "application", Map.of("remoteKey", "v2", "shared", "remote"));
        // Polls at most 200 times with a 100 ms sleep, about 20 s. It stops once an event has
        // arrived and ConfigPool shows v2.
        for (int i = 0; i < 200 && (events.isEmpty() || !"v2".equals(applicationProperty("remoteKey"))); i++) {
            Thread.sleep(100);
        }
        assertEquals("v2", applicationProperty("remoteKey"));
        // The first event's change for remoteKey must read v1 to v2 as an UPDATE. The shared key's
        // value did not change.
        Change change = events.get(0).getChanges().get("remoteKey");
        assertEquals("v1", change.getOldValue());
        assertEquals("v2", change.getNewValue());
        assertEquals(ChangeType.UPDATE, change.getChangeType());
    }

    private static String applicationProperty(String key) {
        // Reads the application properties that ConfigPool holds for the program's conf path,
        // which is the place remote changes must reach.
        return ConfigPool.getInstance().getProperties(DWPathUtils.getApplicationConfPath(), "application").getProperty(key);
    }
}
