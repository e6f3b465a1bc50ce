/*
 * Guards a call by walking an array of configs recursively, one circuit for each non-null config,
 * so the fuse runs only after every circuit has let it through. Circuits and counters live in
 * static maps that every caller in the JVM shares, keyed by config name and by registry. At each
 * level the call first takes a slot of the concurrency limit, then asks the circuit for a permit.
 * The outcome is reported to each circuit as the result or exception comes back out, and the slot
 * is released in finally.
 */
package com.drarenor.gateway.fuse;

import com.drarenor.gateway.fuse.DWCircuit.Permit;
import com.drarenor.gateway.fuse.config.DWFuseConfig;
import com.drarenor.gateway.fuse.config.InboundConfig;
import com.drarenor.gateway.fuse.config.OutboundConfig;
import com.drarenor.gateway.fuse.exception.DWBrokenCircuitException;
import com.drarenor.gateway.fuse.exception.DWOverLimitException;
import com.drarenor.gateway.fuse.exception.DWServerErrorException;
import com.drarenor.gateway.fuse.execute.DWFuseOption;
import com.drarenor.gateway.fuse.execute.DWFuseParameter;
import com.drarenor.gateway.fuse.execute.DWFuseReturnResponse;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Counter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs a fuse through the circuits of its configs (a null config is no circuit). A call is refused
 * with DWOverLimitException past the limit and with DWBrokenCircuitException while the circuit is
 * open; otherwise the fuse runs and its result or exception is handed back unchanged. Where a
 * config carries a CollectorRegistry, each call is counted in dw_fuse_calls_total by result.
 */
public class DWFuseExecutor {

    /**
     * Keyed by config name; the first config seen for a name builds the circuit, so different
     * settings under the same name later have no effect.
     */
    private static final Map<String, DWCircuit> circuits = new ConcurrentHashMap<>();
    /**
     * One counter per registry, since registering the same metric name twice in one registry
     * fails.
     */
    private static final Map<CollectorRegistry, Counter> counters = new ConcurrentHashMap<>();

    public static <T> DWFuseReturnResponse<T> execute(DWReturnFuse<T> fuse, DWFuseParameter fuseParameter,
            OutboundConfig outboundConfig, DWFuseOption option) throws Exception {
        // Outbound-only form: the inbound place in the array is null and is skipped.
        return execute(fuse, fuseParameter, null, outboundConfig, option);
    }

    public static <T> DWFuseReturnResponse<T> execute(DWReturnFuse<T> fuse, DWFuseParameter fuseParameter,
            InboundConfig inboundConfig, OutboundConfig outboundConfig, DWFuseOption option) throws Exception {
        // The order in the array is the order of wrapping: inbound, at index 0, is the outer
        // circuit.
        return execute(fuse, fuseParameter, new DWFuseConfig[] { inboundConfig, outboundConfig }, 0, option);
    }

    private static <T> DWFuseReturnResponse<T> execute(DWReturnFuse<T> fuse, DWFuseParameter fuseParameter,
            DWFuseConfig[] configs, int index, DWFuseOption option) throws Exception {
        // Past the last config the fuse itself runs; its value is wrapped here, and its exception
        // passes through every enclosing level.
        if (index == configs.length) {
            return new DWFuseReturnResponse<>(fuse.execute(fuseParameter));
        }
        DWFuseConfig config = configs[index];
        if (config == null) {
            return execute(fuse, fuseParameter, configs, index + 1, option);
        }
        // computeIfAbsent on the concurrent map builds the circuit once, so two first calls
        // running in parallel share one circuit.
        DWCircuit circuit = circuits.computeIfAbsent(config.getName(), name -> new DWCircuit(config));
        // The limit is checked before the circuit and outside the try, so a refused call releases
        // nothing and never takes the trial permit.
        if (!circuit.tryAcquireCall()) {
            count(config, "over_limit");
            throw new DWOverLimitException("[DWFuse] " + config.getName() + " is over its limit of "
                    + config.getMaxConcurrentCalls() + " concurrent calls");
        }
        try {
            // Asked inside the try, so the slot is still released when the permit is refused.
            Permit permit = circuit.permit();
            if (permit == Permit.REFUSED) {
                count(config, "broken_circuit");
                throw new DWBrokenCircuitException("[DWFuse] circuit " + config.getName() + " is open");
            }
            try {
                // Inner levels report to this circuit too: one server error from the fuse counts
                // against both the inbound and the outbound circuit. An inner DWOverLimitException
                // or DWBrokenCircuitException is not a server error, so at this level it only ends
                // a trial without a verdict.
                DWFuseReturnResponse<T> response = execute(fuse, fuseParameter, configs, index + 1, option);
                circuit.onSuccess(permit);
                count(config, "success");
                return response;
            }
            catch (Exception e) {
                if (isServerError(e, option)) {
                    circuit.onServerError(permit);
                    count(config, "server_error");
                }
                else {
                    circuit.onOtherError(permit);
                    count(config, "error");
                }
                throw e;
            }
        }
        finally {
            circuit.releaseCall();
        }
    }

    /**
     * A DWServerErrorException, also as the cause of another (a service method's, wrapped by
     * reflection); with autoFuseHttpStatusCode only for 429 and 5xx.
     */
    private static boolean isServerError(Throwable e, DWFuseOption option) {
        // Stops at the first DWServerErrorException in the cause chain. Example: with
        // autoFuseHttpStatusCode on, 404 gives false while 429 and 503 give true; with it off, 404
        // gives true.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof DWServerErrorException serverError) {
                int statusCode = serverError.getStatusCode();
                return !option.isAutoFuseHttpStatusCode() || statusCode == 429 || statusCode >= 500;
            }
        }
        return false;
    }

    private static void count(DWFuseConfig config, String result) {
        CollectorRegistry registry = config.getCollectorRegistry();
        if (registry == null) {
            return;
        }
        // The counter is built and registered on the first call counted for each registry.
        Counter counter = counters.computeIfAbsent(registry, r -> Counter.build().name("dw_fuse_calls_total")
                .help("Calls through the fuse by circuit and result.")
                .labelNames("bound", "group", "api", "result").register(r));
        // The api label is never null, because the config turns a null api into an empty string.
        counter.labels(config.getBound(), config.getGroup(), config.getApi(), result).inc();
    }
}
