// Stand-in for the maker's DW HTTP client library (com.drarenor.http): retries a request that failed with an I/O error, as the
// retry manager decides.
package com.drarenor.http.client;

import java.io.IOException;

import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

public class DWDefaultHttpRequestRetryHandler implements HttpRequestRetryHandler {

    private final DWHttpRetryManager retryManager;

    public DWDefaultHttpRequestRetryHandler(DWHttpRetryManager retryManager) {
        this.retryManager = retryManager;
    }

    @Override
    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
        return retryManager.retryRequest(exception, executionCount, context);
    }
}
