/*
 * Shares DWEAITest's Config and its start helper, but starts its own EaiCrossStandIn when the
 * class loads and publishes it as eaiUrl. failNext makes that server answer the next n calls with
 * the given status. The test traces which statuses come back as answers, which are thrown, and
 * when the circuit refuses calls outright.
 */
package com.drarenor.app.eai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarenor.gateway.fuse.exception.DWBrokenCircuitException;
import com.drarenor.gateway.fuse.exception.DWServerErrorException;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import standin.EaiCrossStandIn;

/**
 * The fuse of EAI calls: 429/502/503/504 count against the "eai" circuit (other statuses are
 * answers), and once open it refuses calls without sending them.
 */
@SpringBootTest(classes = DWEAITest.Config.class, properties = "appId=demoApp")
class DWEAIFuseTest {

    /**
     * The static initializer runs when the class loads, before the dynamic property source reads
     * the URL.
     */
    static EaiCrossStandIn cross = DWEAITest.start();

    @DynamicPropertySource
    static void eaiServer(DynamicPropertyRegistry registry) {
        registry.add("eaiUrl", cross::getUrl);
    }

    @AfterAll
    static void stop() {
        cross.close();
    }

    private static Map<String, Object> call() throws Exception {
        return new DWEAIBuilder("crm", "crm.customer.get", Map.of()).build().execute();
    }

    @Test
    void serverErrorsOpenTheCircuitAndItRefusesWithoutCalling() throws Exception {
        // A single 500 comes back inside the result map under KEY_RESPONSE_HTTP_STATUS, not as an
        // exception.
        cross.failNext(500, 1);
        assertEquals(500, call().get(DWEAIFuse.KEY_RESPONSE_HTTP_STATUS));
        // Each of the five 503 answers is thrown as DWServerErrorException carrying status 503.
        cross.failNext(503, 5);
        for (int i = 0; i < 5; i++) {
            assertEquals(503, assertThrows(DWServerErrorException.class, DWEAIFuseTest::call).getStatusCode());
        }
        // The sixth call is refused with DWBrokenCircuitException.
        assertThrows(DWBrokenCircuitException.class, DWEAIFuseTest::call);
        // 1 + 5 = 6 calls reached the server, so the refused call was never sent.
        assertEquals(6, cross.getCalls().size());
    }
}
