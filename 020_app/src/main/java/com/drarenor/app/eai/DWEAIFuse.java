/*
 * Sends an HTTP POST taken from a fuse parameter through one class-wide HTTP client and turns the
 * response into a JSON object holding the digi- headers, the body text and the status code. The
 * client is built once, in the static block, from the dwLegacyEaiHttpClientEnabled environment
 * variable. The legacy branch uses a pooling connection manager plus a monitor thread that prunes
 * expired and idle connections. Responses with status 429, 502, 503 or 504 are logged and raised
 * as DWServerErrorException carrying the code and body; every other status is returned to the
 * caller.
 */
package com.drarenor.app.eai;

import com.drarenor.gateway.fuse.DWReturnFuse;
import com.drarenor.gateway.fuse.exception.DWServerErrorException;
import com.drarenor.gateway.fuse.execute.DWFuseParameter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DWEAIHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.json.JSONObject;

public class DWEAIFuse implements DWReturnFuse<JSONObject> {

    public static final String KEY_RESPONSE_HTTP_STATUS = "eai-response-http-status";

    private static Log log = LogFactory.getLog(DWEAIFuse.class);

    private static CloseableHttpClient httpClient;

    static {
        // 是否啟用【legacy】的HttpClient(應用org.apache.http.impl.conn.PoolingHttpClientConnectionManager)
        // p.s.[預設]應用DWEAIHttpClient
        String dwLegacyEaiHttpClientEnabled = (String) System.getenv().get("dwLegacyEaiHttpClientEnabled");
        // Boolean.parseBoolean gives false for null or any text other than "true" (case ignored),
        // so an unset variable selects DWEAIHttpClient.
        if (Boolean.parseBoolean(dwLegacyEaiHttpClientEnabled)) {
            // Increase max total connection  to 500
            PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager();
            manager.setMaxTotal(500);
            // Increase default max connection per route to 500
            manager.setDefaultMaxPerRoute(500);
            httpClient = HttpClients.custom().setConnectionManager(manager).build();

            // The monitor shares the pool's manager and is not kept in a field, so nothing in this
            // class ever calls its shutdown.
            IdleConnectionMonitorThread monitor = new IdleConnectionMonitorThread(manager);
            monitor.start();
        } else {
            httpClient = DWEAIHttpClient.create("DWEAIFuse", null, null);
        }
    }

    //當檢測到狀態碼為HTTPStatus[429、502、503、504]則拋出DWServerErrorException,其他狀態碼將直接返回
    @Override
    public JSONObject execute(DWFuseParameter fuseParameter) throws Exception {
        // Precondition: the parameter must hold an HttpPost under "httpPost"; any other type fails
        // here with ClassCastException.
        HttpPost httpPost = (HttpPost) fuseParameter.get("httpPost");
        JSONObject responseJo = new JSONObject();
        String result = "";
        // Stays -1 on the empty-content path, which returns before the status check.
        int statusCode = -1;
        try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
            // header
            JSONObject headerJo = new JSONObject();
            // The prefix match is case-sensitive, but digi-message is matched ignoring case; its
            // value must be valid Base64 or the decoder's IllegalArgumentException escapes
            // execute.
            List<Header> headers = Arrays.asList(response.getAllHeaders());
            for (Header header : headers) {
                if (header.getName().startsWith("digi-")) {
                    if ("digi-message".equalsIgnoreCase(header.getName())) {
                        headerJo.put(header.getName(),
                                new String(Base64.getDecoder().decode(header.getValue()), StandardCharsets.UTF_8));
                    } else {
                        headerJo.put(header.getName(), header.getValue());
                    }
                }
            }
            responseJo.put("headers", headerJo);
            // body
            InputStream content = response.getEntity().getContent();
            // This early return adds no status key and skips the status check, so a 503 with no
            // content stream is returned rather than thrown.
            if (content == null) {
                responseJo.put("messageBody", "");
                return responseJo;
            } else {
                InputStreamReader inputStreamReader = new InputStreamReader(content, StandardCharsets.UTF_8);
                try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
                    StringBuffer stringBuffer = new StringBuffer("");
                    String line = "";
                    // readLine strips line terminators, so a body of "a\nb" is stored as "ab".
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuffer.append(line);
                    }
                    result = stringBuffer.toString();
                    // “messageBody”對應內容是字串
                    responseJo.put("messageBody", result);
                }
                statusCode = response.getStatusLine().getStatusCode();
                responseJo.put(KEY_RESPONSE_HTTP_STATUS, statusCode);
            }
        } catch (Exception e) {
            // Rethrows unchanged; try-with-resources has already closed the response.
            throw e;
        }
        // Example: status 503 is logged and thrown with the body text; status 500 or 404 is
        // returned as normal JSON.
        if (!(statusCode == 429 || statusCode == 502 || statusCode == 503 || statusCode == 504)) {
            return responseJo;
        } else {
            log.warn("[DWEAIFuse] HTTP Status Code: " + statusCode + ", result: " + result);
            throw new DWServerErrorException(statusCode, result);
        }
    }


    /**
     * 定期關閉過期及閒置的連線。
     */
    public static class IdleConnectionMonitorThread extends Thread {
        private final HttpClientConnectionManager manager;
        /**
         * Volatile so a shutdown flag set from another thread is seen by the loop.
         */
        private volatile boolean shutdown;

        public IdleConnectionMonitorThread(HttpClientConnectionManager manager) {
            this.manager = manager;
        }

        @Override
        public void run() {
            try {
                while (!shutdown) {
                    synchronized (this) {
                        // Wakes after 5 seconds or on shutdown's notifyAll; either way one pruning
                        // pass still runs before the loop re-checks the flag.
                        wait(5000);
                        // Close expired connections
                        manager.closeExpiredConnections();
                        // Close connections that have been idle longer than the configured max idle time
                        long maxIdleTime = DWEAIFuseProperties.getHttpClientConnectionMaxIdleTime();
                        manager.closeIdleConnections(maxIdleTime, TimeUnit.MILLISECONDS);
                    }
                }
            } catch (InterruptedException ex) {
                log.warn("Interrupted!", ex);
                // terminate
                Thread.currentThread().interrupt();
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
