// Stand-in for the maker's DW HTTP client library (com.drarenor.http): the legacy way to retry on a response status: a response
// that the retry rule names is turned into an I/O error, which the request retry handler retries.
package com.drarenor.http.client;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;

public class DWHttpResponseInterceptor implements HttpResponseInterceptor {

    private final DWHttpRetryManager retryManager;

    public DWHttpResponseInterceptor(DWHttpRetryManager retryManager) {
        this.retryManager = retryManager;
    }

    @Override
    public void process(HttpResponse response, HttpContext context) throws IOException {
        if (retryManager.retryResponse(response, 1, context)) {
            throw new RetryableResponseException(response.getStatusLine().getStatusCode());
        }
    }

    /** A response whose status calls for a retry; the retry rule matches it by status. */
    public static class RetryableResponseException extends IOException {
        private final int statusCode;

        public RetryableResponseException(int statusCode) {
            super("Retryable response status " + statusCode);
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }
}
