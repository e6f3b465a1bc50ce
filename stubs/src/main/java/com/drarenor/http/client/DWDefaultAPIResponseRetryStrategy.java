// Stand-in for the maker's DW HTTP client library (com.drarenor.http): retries a request whose response status the retry rule
// names, waiting as the rule's backoff says.
package com.drarenor.http.client;

import org.apache.http.HttpResponse;
import org.apache.http.client.ServiceUnavailableRetryStrategy;
import org.apache.http.protocol.HttpContext;

public class DWDefaultAPIResponseRetryStrategy implements ServiceUnavailableRetryStrategy {

    private final DWHttpRetryManager retryManager;

    private final ThreadLocal<Long> nextInterval = ThreadLocal.withInitial(() -> 0L);

    public DWDefaultAPIResponseRetryStrategy(DWHttpRetryManager retryManager) {
        this.retryManager = retryManager;
    }

    @Override
    public boolean retryRequest(HttpResponse response, int executionCount, HttpContext context) {
        boolean retry = retryManager.retryResponse(response, executionCount, context);
        nextInterval.set(retry ? retryManager.getRetryInterval(executionCount, context) : 0L);
        return retry;
    }

    @Override
    public long getRetryInterval() {
        return nextInterval.get();
    }
}
