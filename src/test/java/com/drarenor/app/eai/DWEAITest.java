/*
 * Calls the EAI service crm.customer.get through DWEAIBuilder in a context that imports the
 * program's EAI auto-configurations and points eaiUrl at an EaiCrossStandIn. The test checks the
 * answer map (status, response headers and messageBody) and the headers recorded by the server.
 * Those recorded headers are digi-service, digi-host, the custom headers and the app auth headers
 * taken from the iamAp* properties. The second test checks that a product listed in
 * eaiAttachAppAuthExcludeProds gets no app auth and that an async call carries its callback.
 */
package com.drarenor.app.eai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.drarenor.app.autoconfigure.DWSpringContextUtilsAutoConfiguration;

import dap.framework.component.autoconfigure.DapEaiAutoConfiguration;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import standin.EaiCrossStandIn;

/**
 * A call of an EAI service through DWEAIBuilder, as the program's EAI beans send it to the EAI
 * server (the stand-in checks digi-key and answers with the call's own parameters).
 */
@SpringBootTest(classes = DWEAITest.Config.class, properties = {"appId=demoApp", "eaiAttachAppAuthEnable=true",
        "iamApToken=app-token", "iamApSecret=app-secret", "eaiAttachAppAuthExcludeProds=excludedProd"})
class DWEAITest {

    @Configuration
    @ImportAutoConfiguration({DWSpringContextUtilsAutoConfiguration.class, DapEaiAutoConfiguration.class,
            DWEAIAutoConfiguration.class})
    static class Config {
    }

    // Field initialization happens when the class loads, so the server is already listening when
    // @DynamicPropertySource reads its URL.
    static EaiCrossStandIn cross = start();

    // The checked exception is wrapped because the helper is used in static initializers, here and
    // in DWEAIFuseTest.
    static EaiCrossStandIn start() {
        try {
            return new EaiCrossStandIn(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void eaiServer(DynamicPropertyRegistry registry) {
        registry.add("eaiUrl", cross::getUrl);
    }

    @AfterAll
    static void stop() {
        cross.close();
    }

    @Test
    @SuppressWarnings("unchecked")
    void callsAnEaiServiceAndGetsTheServersAnswer() throws Exception {
        // The custom headers cover three cases: a plain name x, a name that already starts with
        // digi-, and routerKey.
        Map<String, Object> answer = new DWEAIBuilder("crm", "crm.customer.get", Map.of("customer_no", "C001"))
                .setCustomHeader(Map.of("x", "1", "digi-y", "2", "routerKey", "r")).build().execute();

        assertEquals(200, answer.get(DWEAIFuse.KEY_RESPONSE_HTTP_STATUS));
        assertEquals("000", ((Map<String, Object>) answer.get("headers")).get("digi-srvcode"));
        // The server echoes the call's parameters. Its description joins the product with the
        // service name, giving crm.crm.customer.get.
        assertEquals("{\"std_data\":{\"execution\":{\"code\":\"0\",\"sql_code\":\"0\",\"description\":\"crm.crm.customer.get sync\"},"
                + "\"parameter\":{\"customer_no\":\"C001\"}}}", answer.get("messageBody"));
        // The first recorded call belongs to this test, because its class has its own server
        // instance.
        Map<String, String> sent = cross.getCalls().get(0).headers();
        assertEquals("{\"prod\":\"crm\",\"name\":\"crm.customer.get\"}", sent.get("digi-service"));
        assertEquals("demoApp", new com.google.gson.Gson().fromJson(sent.get("digi-host"), Map.class).get("prod"));
        // x arrives as digi-x, digi-y keeps its name, and routerKey is recorded as routerkey. The
        // app token and secret come from iamApToken and iamApSecret because eaiAttachAppAuthEnable
        // is true.
        assertEquals(List.of("1", "2", "r", "app-token", "app-secret"), List.of(sent.get("digi-x"), sent.get("digi-y"),
                sent.get("routerkey"), sent.get("digi-middleware-auth-app"), sent.get("digi-middleware-auth-app-secret")));
    }

    @Test
    void leavesTheAppAuthOutForAnExcludedProductAndSendsTheCallbackOfAnAsyncCall() throws Exception {
        new DWEAIBuilder("excludedProd", "svc", Map.of()).async("svc-callback").build().execute();

        // The call is looked up by product, since the recorded list is shared by both tests and
        // their order is not fixed.
        Map<String, String> sent = cross.getCalls().stream().filter(c -> c.headers().get("digi-service").contains("excludedProd"))
                .findFirst().orElseThrow().headers();
        assertEquals("async", sent.get("digi-type"));
        assertEquals("svc-callback", sent.get("digi-callback-callback"));
        // excludedProd is listed in eaiAttachAppAuthExcludeProds, so no app auth header is sent.
        assertFalse(sent.containsKey("digi-middleware-auth-app"));
    }
}
