/*
 * Sends HTTP POST requests as a fuse-executed step, with one pooled client shared across all
 * instances. The client and a background cleanup thread are created once, when the class loads.
 * Each execute call borrows a pooled connection, reads the whole response body as UTF-8 and
 * returns it. Status codes 429, 502, 503 and 504 are raised as DWServerErrorException carrying the
 * code and body, while any other status returns the body as a normal result.
 */
package com.drarenor.app.persistconn.util;

import com.drarenor.gateway.fuse.DWReturnFuse;
import com.drarenor.gateway.fuse.exception.DWServerErrorException;
import com.drarenor.gateway.fuse.execute.DWFuseParameter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class HttpRequestFuse implements DWReturnFuse<String> {

    /**
     * Built in the static block and shared by every instance and thread; its pool is the one the
     * monitor thread cleans.
     */
    private static CloseableHttpClient httpClient;
    private static Log log = LogFactory.getLog(HttpRequestFuse.class);

    // static section
    static {
        // create connection manager instance
        PoolingHttpClientConnectionManager poolingHttpClientConnectionManager = new PoolingHttpClientConnectionManager();
        // Both limits are 500, so a single host can take the whole pool.
        poolingHttpClientConnectionManager.setMaxTotal(500);
        poolingHttpClientConnectionManager.setDefaultMaxPerRoute(500);

        // build httpClient instance
        httpClient = HttpClients.custom().setConnectionManager(poolingHttpClientConnectionManager).build();

        // create monitor thread that closes in-active connection
        IdleConnectionMonitorThread idleConnectionMonitorThread = new IdleConnectionMonitorThread(poolingHttpClientConnectionManager);
        idleConnectionMonitorThread.start();
    }

    public HttpRequestFuse() {
    }

    @Override
    public String execute(DWFuseParameter fuseParameter) throws Exception {
        // The caller must place the request under the key "httpPost"; a value of another type
        // there fails with ClassCastException.
        HttpPost httpPost = (HttpPost) fuseParameter.get("httpPost");
        String result = "";
        int statusCode = -1;

        try (
            CloseableHttpResponse response = httpClient.execute(httpPost);
        ) {
            InputStream inputStream = response.getEntity() == null ? null : response.getEntity().getContent();
            // With no entity or no content, the empty string is returned before the status code is
            // read, so a listed status such as 503 with no body is not raised as
            // DWServerErrorException.
            if (inputStream == null) {
                return result;
            }

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            try (
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);) {
                StringBuffer read = new StringBuffer("");
                String line = "";
                // readLine strips line terminators, so a multi-line body comes back as its lines
                // joined with no separators.
                while ((line = bufferedReader.readLine()) != null) {
                    read.append(line);
                }
                result = read.toString();
            }

            statusCode = response.getStatusLine().getStatusCode();
        } catch (Exception e) {
            throw e;
        }

        if (statusCode == 429 || statusCode == 502 || statusCode == 503 ||
            statusCode == 504) {
            log.warn("[ServiceClient] HTTP Status Code: " + statusCode + ", result: " + result);
            throw new DWServerErrorException(statusCode, result);
        }

        return result;
    }

    public static class IdleConnectionMonitorThread extends Thread {

        private final HttpClientConnectionManager connMgr;
        /**
         * Volatile so the run loop sees a flag set from another thread.
         */
        private volatile boolean shutdown;

        public IdleConnectionMonitorThread(HttpClientConnectionManager connMgr) {
            super();
            this.connMgr = connMgr;
        }

        @Override
        public void run() {
            try {
                while (!shutdown) {
                    synchronized (this) {
                        // wait releases this monitor for up to 5 seconds, which lets shutdown's
                        // notifyAll wake the loop early; each pass then closes expired connections
                        // and those idle for over 60 seconds.
                        wait(5000);
                        // Close expired connections
                        connMgr.closeExpiredConnections();
                        // Optionally, close connections
                        // that have been idle longer than 60 sec
                        connMgr.closeIdleConnections(60, TimeUnit.SECONDS);
                    }
                }
            } catch (InterruptedException ex) {
                // terminate
                shutdown();
            }
        }

        public void shutdown() {
            shutdown = true;
            synchronized (this) {
                notifyAll();
            }
        }
    }
}
