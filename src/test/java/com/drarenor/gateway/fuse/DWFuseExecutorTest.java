/*
 * Checks the fuse that wraps outbound calls: a circuit that opens after server errors, and a cap
 * on calls running at once. Each test builds an OutboundConfig from the FuseOutbound annotation on
 * an empty method and runs a lambda through DWFuseExecutor.execute. The lambda bumps the shared
 * calls counter, so the count shows whether a refused call ever reached the body. Within the
 * circuit test the order of calls matters, because each result depends on the state the earlier
 * calls left behind.
 */
package com.drarenor.gateway.fuse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarenor.gateway.fuse.annotation.FuseOutbound;
import com.drarenor.gateway.fuse.config.OutboundConfig;
import com.drarenor.gateway.fuse.exception.DWBrokenCircuitException;
import com.drarenor.gateway.fuse.exception.DWOverLimitException;
import com.drarenor.gateway.fuse.exception.DWServerErrorException;
import com.drarenor.gateway.fuse.execute.DWFuseOption;
import com.drarenor.gateway.fuse.execute.DWFuseParameter;
import io.prometheus.client.CollectorRegistry;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class DWFuseExecutorTest {

    /**
     * Counts how often a wrapped body really ran. JUnit's default per-method lifecycle gives each
     * test a fresh counter.
     */
    private final AtomicInteger calls = new AtomicInteger();

    /**
     * Two failures open this circuit. The circuit test's 400 ms sleeps must outlast the
     * waitDuration of 300 before a trial call is let through.
     */
    @FuseOutbound(group = "fuseTest", api = "circuit", failureThreshold = 2, waitDuration = 300)
    void circuit() {
    }

    /**
     * Allows one call in flight, so a second call made at the same time is refused with
     * DWOverLimitException.
     */
    @FuseOutbound(group = "fuseTest", api = "limit", maxConcurrentCalls = 1)
    void limit() {
    }

    private OutboundConfig config(String method) throws Exception {
        return OutboundConfig.create(getClass().getDeclaredMethod(method).getAnnotation(FuseOutbound.class));
    }

    private String call(OutboundConfig config, int statusCode) throws Exception {
        DWFuseParameter parameter = new DWFuseParameter();
        // The status travels in the parameter and is read back in the body: 200 returns "ok", and
        // any other code throws DWServerErrorException with that code.
        parameter.set("status", statusCode);
        DWFuseOption option = DWFuseOption.getDefaultOption();
        option.setAutoFuseHttpStatusCode(false);
        return DWFuseExecutor.execute(p -> {
            calls.incrementAndGet();
            int status = p.get("status");
            if (status != 200) {
                throw new DWServerErrorException(status, "busy");
            }
            return "ok";
        }, parameter, config, option).getResponse();
    }

    @Test
    void opensAfterServerErrorsRefusesWithoutCallingAndRecoversAfterTheWait() throws Exception {
        OutboundConfig config = config("circuit");
        // A private registry keeps samples from other configs and tests out of the count checked
        // at the end.
        CollectorRegistry registry = new CollectorRegistry();
        config.setCollectorRegistry(registry);
        // The second 503 reaches the threshold of 2, so the next call is refused before its body
        // runs and calls stays at 2.
        assertThrows(DWServerErrorException.class, () -> call(config, 503));
        assertThrows(DWServerErrorException.class, () -> call(config, 503));
        assertThrows(DWBrokenCircuitException.class, () -> call(config, 200));
        assertEquals(2, calls.get());

        Thread.sleep(400);
        // After the wait one trial call runs; because it fails, the circuit opens again at once.
        assertThrows(DWServerErrorException.class, () -> call(config, 503)); // failed trial opens it again
        assertThrows(DWBrokenCircuitException.class, () -> call(config, 200));
        Thread.sleep(400);
        assertEquals("ok", call(config, 200));
        assertEquals("ok", call(config, 200));
        // 5 = 2 first failures + 1 failed trial + 2 successes; neither refused call reached the
        // body.
        assertEquals(5, calls.get());
        // Both refusals are recorded under result broken_circuit.
        assertEquals(2.0, registry.getSampleValue("dw_fuse_calls_total",
                new String[] { "bound", "group", "api", "result" },
                new String[] { "outbound", "fuseTest", "circuit", "broken_circuit" }));
    }

    @Test
    void refusesCallsOverTheLimit() throws Exception {
        OutboundConfig config = config("limit");
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The latches hold the first call inside its body while the second call is tried.
        CompletableFuture<Object> first = CompletableFuture.supplyAsync(() -> {
            try {
                return DWFuseExecutor.execute(p -> {
                    running.countDown();
                    release.await();
                    return "first";
                }, new DWFuseParameter(), config, DWFuseOption.getDefaultOption()).getResponse();
            } catch (Exception e) {
                // Wraps the exception because supplyAsync takes a Supplier, which cannot throw
                // checked exceptions.
                throw new IllegalStateException(e);
            }
        });
        // Waits until the first call holds the only slot.
        running.await();
        assertThrows(DWOverLimitException.class, () -> call(config, 200));
        release.countDown();
        assertEquals("first", first.get());
        // Once the first call has returned, its slot is free and a new call passes.
        assertEquals("ok", call(config, 200));
    }
}
