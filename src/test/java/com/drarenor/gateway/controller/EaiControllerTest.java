/*
 * Serves EAI calls through MockMvc: the two locate filters sit on /eai and /eai/callback, and
 * fasync tasks are stored in an in-memory MongoDB. The demo interface is registered in the header
 * and local service repositories before the context starts. An EaiCrossStandIn HTTP server
 * receives the outgoing callbacks and event logs, and the tests poll it with await. The shared
 * gates map lets a test hold a task until it has seen the task row, or learn that a chain step or
 * chain end ran.
 */
package com.drarenor.gateway.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.drarenor.app.autoconfigure.DWSpringContextUtilsAutoConfiguration;
import com.drarenor.app.common.config.ConfigPool;
import com.drarenor.app.common.config.local.DWI18nPropertiesLocalReader;
import com.drarenor.app.common.config.local.LocalReader;
import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.local.DWLocalServiceRepository;
import com.drarenor.app.eai.DWEAIAutoConfiguration;
import com.drarenor.app.module.DWServiceInfo;
import com.drarenor.app.service.AllowAnonymous;
import com.drarenor.app.service.DWEAIChainTotalResult;
import com.drarenor.app.service.DWEAIFasyncChainEndResult;
import com.drarenor.app.service.DWEAIFasyncChainResult;
import com.drarenor.app.service.DWEAIFasyncResult;
import com.drarenor.app.service.DWEAIFasyncTaskResult;
import com.drarenor.app.service.DWService;
import com.drarenor.app.service.eai.DWEAIHeaderRepository;
import com.drarenor.app.service.eai.DWEAIServiceDefinitionParser;
import com.drarenor.app.service.eai.EAICallback;
import com.drarenor.app.service.eai.EAIService;
import com.drarenor.gateway.filter.DWEaiCallbackMethodLocateFilter;
import com.drarenor.gateway.filter.DWEaiServiceMethodLocateFilter;
import com.mongodb.MongoClient;

import dap.framework.component.autoconfigure.DapEaiAutoConfiguration;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.MongoVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.skyscreamer.jsonassert.JSONAssert;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.http.HttpMessageConvertersAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.DispatcherServletAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import standin.EaiCrossStandIn;

/**
 * EAI calls served at /eai and /eai/callback through the EAI locate filters and EaiController,
 * with fasync tasks kept in MongoDB and their callbacks sent to the EAI server stand-in.
 */
@SpringBootTest(classes = EaiControllerTest.Config.class, properties = {"appId=demoApp", "fasyncMongoDatabaseName=eai"})
@AutoConfigureMockMvc
@ActiveProfiles("bio")
class EaiControllerTest {

    // Each @EAIService or @EAICallback id is what a request names: EAI calls give it inside the
    // digi-service header, and callbacks give it in digi-callback-callback. fasyncCallback takes
    // only the body; the other methods take headers and body.
    public interface IDemoEaiService extends DWService {
        @AllowAnonymous
        @EAIService(id = "demo.echo")
        Object echo(Map<String, String> header, Map<String, Object> body);

        @AllowAnonymous
        @EAIService(id = "demo.fasync")
        Object fasync(Map<String, String> header, Map<String, Object> body);

        @AllowAnonymous
        @EAICallback(id = "demo.fasync-callback")
        Object fasyncCallback(Map<String, Object> body);

        @AllowAnonymous
        @EAIService(id = "demo.chain")
        Object chain(Map<String, String> header, Map<String, Object> body);

        @AllowAnonymous
        @EAICallback(id = "demo.chain-end")
        Object chainEnd(Map<String, String> header, Map<String, Object> body);
    }

    /** A fasync task waits at the gate of its digi-reqid, if one is set. */
    static final Map<String, CountDownLatch> gates = new ConcurrentHashMap<>();

    public static class DemoEaiService implements IDemoEaiService {
        public Object echo(Map<String, String> header, Map<String, Object> body) {
            // Echoes the request id and the whole request body, which the first test expects under
            // std_data.parameter.
            return Map.of("reqid", header.get("digi-reqid"), "body", body);
        }

        public Object fasync(Map<String, String> header, Map<String, Object> body) {
            // The supplier runs after the HTTP reply has been sent. A reqid with no gate gets a
            // zero-count latch whose await returns at once, as for u1 and u2.
            return new DWEAIFasyncResult(() -> {
                gates.getOrDefault(header.get("digi-reqid"), new CountDownLatch(0)).await();
                DWEAIFasyncTaskResult result = new DWEAIFasyncTaskResult();
                result.setCode("0");
                // Only the code is set, so the callback for f1 shows empty sql_code and
                // description next to parameter done=f1.
                result.setParameterUnderStd_data(Map.of("done", header.get("digi-reqid")));
                return result;
            });
        }

        public Object fasyncCallback(Map<String, Object> body) {
            return Map.of("received", body.get("std_data"));
        }

        public Object chain(Map<String, String> header, Map<String, Object> body) {
            // The runnable uses get, not getOrDefault, so a chain call needs a gate for its reqid.
            // Counting that gate down tells the test the chain step ran.
            DWEAIFasyncChainResult result = new DWEAIFasyncChainResult("0", "0", "chain", null,
                    () -> gates.get(header.get("digi-reqid")).countDown());
            // This value appears as chain_parameter in the immediate reply.
            result.setChainParameter("next", "b");
            return result;
        }

        public Object chainEnd(Map<String, String> header, Map<String, Object> body) {
            // The end handler opens the "end" gate. The total result, with description total and
            // sum 3, is what the test expects as the body of the single callback sent for the
            // chain's first reqid.
            return new DWEAIFasyncChainEndResult("0", "0", "end", Map.of(), (headers, answer) -> gates.get("end").countDown(),
                    new DWEAIChainTotalResult("0", "0", "total", Map.of("sum", 3)));
        }
    }

    // Loads only the EAI, Spring context utility and web MVC auto-configurations, plus the restful
    // URL register configuration.
    @Configuration
    @ImportAutoConfiguration({DWSpringContextUtilsAutoConfiguration.class, DapEaiAutoConfiguration.class,
            DWEAIAutoConfiguration.class, DispatcherServletAutoConfiguration.class, WebMvcAutoConfiguration.class,
            HttpMessageConvertersAutoConfiguration.class})
    @Import(DWEaiRestfulUrlRegisterAutoConfiguration.class)
    static class Config {
        @Bean
        FilterRegistrationBean<DWEaiServiceMethodLocateFilter> eaiFilter() {
            // Each filter gets one exact URL pattern, so a callback request passes only the
            // callback locate filter and an EAI call only the service one.
            FilterRegistrationBean<DWEaiServiceMethodLocateFilter> filter = new FilterRegistrationBean<>(new DWEaiServiceMethodLocateFilter());
            filter.addUrlPatterns("/eai");
            return filter;
        }

        @Bean
        FilterRegistrationBean<DWEaiCallbackMethodLocateFilter> eaiCallbackFilter() {
            FilterRegistrationBean<DWEaiCallbackMethodLocateFilter> filter = new FilterRegistrationBean<>(new DWEaiCallbackMethodLocateFilter());
            filter.addUrlPatterns("/eai/callback");
            return filter;
        }
    }

    // Created in servers() and closed in stop(); its URL serves both as eaiUrl and as lmcUrl.
    static EaiCrossStandIn cross;
    // Built and bound when the class initialises, so the port exists before the dynamic properties
    // ask for it. The backend reports version 4.2.0.
    static MongoServer mongo = new MongoServer(new MemoryBackend().version(new MongoVersion() {
        public List<Integer> getVersionArray() {
            return List.of(4, 2, 0);
        }

        public int getWireVersion() {
            return 8; // the driver asks for MongoDB 4.2 at least
        }
    }));
    // bind() with no arguments listens on a free local port.
    static String mongoUri = "mongodb://127.0.0.1:" + mongo.bind().getPort();

    // Spring calls this before creating the context, so the files, user.dir, ConfigPool and
    // repositories are in place when the EAI beans start.
    @DynamicPropertySource
    static void servers(DynamicPropertyRegistry registry) throws Exception {
        // Port 0 lets the server pick a free port, and getUrl then gives its address.
        cross = new EaiCrossStandIn(0);
        Path root = Files.createTempDirectory("eai");
        Files.createDirectories(root.resolve("application/conf"));
        Files.writeString(root.resolve("application/conf/application.properties"), "lmcUrl=" + cross.getUrl() + "\neaiHostVer=1.0.0\n");
        System.setProperty("user.dir", root.toString());
        // The ConfigPool is installed only after user.dir points at the folder holding the new
        // application.properties.
        ConfigPool.setInstance(new ConfigPool(new LocalReader(new DWI18nPropertiesLocalReader())));
        DWEAIHeaderRepository headers = new DWEAIHeaderRepository();
        // Reads the EAI annotations of IDemoEaiService into the header repository under module
        // demo.
        new DWEAIServiceDefinitionParser(headers).parseInterface("demo", List.of(IDemoEaiService.class));
        DWLocalServiceRepository services = new DWLocalServiceRepository();
        // Binds the interface to DemoEaiService as its implementation class for module demo.
        services.register("demo", List.of(new DWServiceInfo("demo", IDemoEaiService.class, DemoEaiService.class)));
        // The new instance is not kept; the test relies on its constructor alone.
        new DWContainerContext(headers, services);
        // The suppliers are read when Spring asks for the values, by which time cross exists.
        registry.add("eaiUrl", cross::getUrl);
        registry.add("spring.data.mongodb.uri", () -> mongoUri);
    }

    @AfterAll
    static void stop() {
        cross.close();
        mongo.shutdownNow();
    }

    @Autowired
    MockMvc mvc;

    @Autowired
    MongoClient mongoClient;

    // prod is demoApp, matching the appId property, and every call carries the same body with
    // parameter a=1.
    private static MockHttpServletRequestBuilder eai(String service, String reqid) {
        return post("/eai").header("digi-service", "{\"prod\":\"demoApp\",\"name\":\"" + service + "\"}")
                .header("digi-reqid", reqid).contentType("application/json").content("{\"std_data\":{\"parameter\":{\"a\":1}}}");
    }

    // Polls up to 100 times with 100 ms sleeps, about ten seconds. It returns the first non-null
    // value, or null on timeout, which makes the caller's next assertion fail.
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 100 && value.get() == null; i++) {
            Thread.sleep(100);
        }
        return value.get();
    }

    // Reads from the dw_async_task collection of the eai database, the name set by
    // fasyncMongoDatabaseName, and returns null once the task row is gone.
    private Document task(String reqid) {
        return mongoClient.getDatabase("eai").getCollection("dw_async_task").find(new Document("taskId", reqid)).first();
    }

    @Test
    void servesAnEaiServiceAndItsCallbackInTheEaiForm() throws Exception {
        // The service's return value becomes std_data.parameter beside an execution block with
        // code 0 and description OK, and digi-srvcode 000 marks success. The true flag makes the
        // JSON match strict.
        mvc.perform(eai("demo.echo", "r1")).andExpect(status().isOk()).andExpect(header().string("digi-srvcode", "000"))
                .andExpect(content().json("{\"std_data\":{\"execution\":{\"code\":\"0\",\"sql_code\":\"0\",\"description\":\"OK\"},"
                        + "\"parameter\":{\"reqid\":\"r1\",\"body\":{\"std_data\":{\"parameter\":{\"a\":1}}}}}}", true));
        // The callback is routed by the digi-callback-callback header, and the std_data of the
        // body reaches fasyncCallback as received.
        mvc.perform(post("/eai/callback").header("digi-callback-callback", "demo.fasync-callback").content("{\"std_data\":{\"b\":2}}"))
                .andExpect(status().isOk()).andExpect(content().json("{\"std_data\":{\"parameter\":{\"received\":{\"b\":2}}}}"));
        // An id with no registered method gives HTTP 500, digi-srvcode 999 and execution code
        // 11008.
        mvc.perform(eai("demo.none", "r2")).andExpect(status().isInternalServerError())
                .andExpect(header().string("digi-srvcode", "999"))
                .andExpect(content().json("{\"std_data\":{\"execution\":{\"code\":\"11008\"}}}"));
    }

    @Test
    void fasyncStoresItsTaskRunsItAndSendsTheCallbackThroughTheEaiServer() throws Exception {
        // The gate holds the task, so the task row can be checked in MongoDB before the task
        // finishes.
        gates.put("f1", new CountDownLatch(1));
        mvc.perform(eai("demo.fasync", "f1").header("digi-type", "fasync")).andExpect(status().isOk())
                .andExpect(header().string("digi-srvcode", "000"));
        assertEquals("f1", task("f1").getString("taskId"));
        // Opening the gate lets the task return and its callback go out.
        gates.get("f1").countDown();

        EaiCrossStandIn.Exchange callback = await(() -> cross.getCallbacks().stream()
                .filter(c -> "f1".equals(c.headers().get("digi-reqid"))).findFirst().orElse(null));
        // With no callback URL headers, the callback goes to this path on the eaiUrl server.
        assertEquals("/CROSS/RESTful/callback", callback.uri());
        assertEquals("000", callback.headers().get("digi-srvcode"));
        JSONAssert.assertEquals("{\"std_data\":{\"execution\":{\"code\":\"0\",\"sql_code\":\"\",\"description\":\"\"},"
                + "\"parameter\":{\"done\":\"f1\"}}}", callback.body(), true);
        // The task row is expected to disappear once the task has finished, so the poll waits for
        // it to be gone.
        assertEquals(Boolean.TRUE, await(() -> task("f1") == null ? Boolean.TRUE : null));
    }

    @Test
    void aChainSendsTheCallbackOfItsFirstCallAtItsEnd() throws Exception {
        gates.put("c1", new CountDownLatch(1));
        gates.put("end", new CountDownLatch(1));
        // The synchronous reply already carries the chain parameter set by the service.
        mvc.perform(eai("demo.chain", "c1").header("digi-type", "fasync")).andExpect(status().isOk())
                .andExpect(content().json("{\"std_data\":{\"chain_parameter\":{\"next\":\"b\"}}}"));
        // The chain step's runnable has run, yet the task row is still there because the chain has
        // not ended.
        assertTrue(gates.get("c1").await(10, TimeUnit.SECONDS));
        assertEquals("c1", task("c1").getString("taskId"));

        // digi-callback-digi-reqid c1 ties this chain end to the first call, and its reply holds
        // the end description.
        mvc.perform(post("/eai/callback").header("digi-callback-callback", "demo.chain-end").header("digi-callback-digi-reqid", "c1")
                .content("{}")).andExpect(status().isOk()).andExpect(content().json("{\"std_data\":{\"execution\":{\"description\":\"end\"}}}"));
        assertTrue(gates.get("end").await(10, TimeUnit.SECONDS));
        List<EaiCrossStandIn.Exchange> callbacks = cross.getCallbacks().stream().filter(c -> "c1".equals(c.headers().get("digi-reqid"))).toList();
        // Only one callback is sent for c1, at the end, and its body holds the total result. The
        // false flag makes the JSON match lenient, so extra fields are allowed.
        assertEquals(1, callbacks.size());
        JSONAssert.assertEquals("{\"std_data\":{\"execution\":{\"description\":\"total\"},\"parameter\":{\"sum\":3}}}", callbacks.get(0).body(), false);
        assertEquals(Boolean.TRUE, await(() -> task("c1") == null ? Boolean.TRUE : null));
    }

    @Test
    void theCallbackGoesToTheCallersOwnUrlFirstAndIsLoggedToLmc() throws Exception {
        // u1 sends both digi-callback-url and digi-callback-localurl, while u2 sends only the
        // local one. The via query shows which address was used.
        mvc.perform(eai("demo.fasync", "u1").header("digi-callback-url", cross.getUrl() + "/CROSS/RESTful/callback?via=url")
                .header("digi-callback-localurl", cross.getUrl() + "/CROSS/RESTful/callback?via=local")).andExpect(status().isOk());
        mvc.perform(eai("demo.fasync", "u2").header("digi-callback-localurl", cross.getUrl() + "/CROSS/RESTful/callback?via=local"))
                .andExpect(status().isOk());

        for (String[] expected : new String[][] {{"u1", "via=url"}, {"u2", "via=local"}}) {
            EaiCrossStandIn.Exchange callback = await(() -> cross.getCallbacks().stream()
                    .filter(c -> expected[0].equals(c.headers().get("digi-reqid"))).findFirst().orElse(null));
            // u1's callback goes to digi-callback-url and u2's to digi-callback-localurl, so the
            // local address is used when no URL is given.
            assertEquals("/CROSS/RESTful/callback?" + expected[1], callback.uri());
        }
        // Because lmcUrl points at the same server, the event logs land there too, and the test
        // waits for at least four of them.
        assertNotNull(await(() -> cross.getEventLogs().size() >= 4 ? cross.getEventLogs() : null));
    }
}
