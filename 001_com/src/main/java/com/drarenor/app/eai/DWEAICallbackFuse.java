/*
 * Performs the callback HTTP call for DWFuseExecutor. It takes the prepared post and context from
 * a DWFuseParameter, sends them with one HTTP client shared by the class, and retries only on
 * connection-reset socket errors. Responses come back as JSON holding the digi- headers, the body
 * text and the status. Statuses 413, 429, 502, 503 and 504 become DWServerErrorException. An
 * environment variable chooses between a pooled client, watched by IdleConnectionMonitorThread,
 * and a client from DWEAIHttpClient.create, and LMC events are logged around the call when asked.
 */
package com.drarenor.app.eai;

import com.obnenia.component.eai.api.EaiConfigProvider;
import com.drarenor.app.eai.util.LmcUtil;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.gateway.fuse.DWReturnFuse;
import com.drarenor.gateway.fuse.exception.DWServerErrorException;
import com.drarenor.gateway.fuse.execute.DWFuseParameter;
import com.drarenor.http.context.DWLoadBalanceUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DWEAIHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;

/**
 * Instances hold no state of their own; every call shares the static httpClient.
 */
public class DWEAICallbackFuse implements DWReturnFuse<JSONObject> {

    private static Log log = LogFactory.getLog(DWEAICallbackFuse.class);

    /**
     * Built once when the class is loaded and never replaced, so every callback in the JVM shares
     * its connections.
     */
    private static CloseableHttpClient httpClient;

    static {
        // The Spring context must be ready before the class is first used, because the static
        // block reads beans from it.
        ApplicationContext applicationContext = SpringContextUtils.getContext();

        HttpRoutePlanner dwReReouteRoutePlanner = null;
        Object dwDefaultMainExecWrapperFactory = null;
        // If either lookup throws BeansException, the error is logged and the beans that were not
        // found stay null. A planner found before the failure is still passed on, so the client
        // can be built with only some of the parts.
        try {
            dwReReouteRoutePlanner =
                    applicationContext.getBean("dwDefaultReRoutePlanner", HttpRoutePlanner.class);
            dwDefaultMainExecWrapperFactory =
                    applicationContext.getBean("dwDefaultMainExecWrapperFactory");
        }
        catch (BeansException e) {
            log.error("get dwDefaultHttpLoadbalanceRoute fail ", e);
        }

        // Boolean.parseBoolean makes only true, in any case, select the pooled client; an unset or
        // other value uses DWEAIHttpClient.create.
        String dwLegacyEaiHttpClientEnabled = System.getenv().get("dwLegacyEaiHttpClientEnabled");
        if (Boolean.parseBoolean(dwLegacyEaiHttpClientEnabled)) {
            // The pool allows 500 connections in total and 500 per route, so a single callback
            // host can use the whole pool.
            PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager();
            manager.setMaxTotal(500);
            manager.setDefaultMaxPerRoute(500);
            // The builder with the re-route planner and wrapper factory is used only when both
            // beans were found; otherwise a plain client shares the same pool.
            if (null != dwReReouteRoutePlanner && null != dwDefaultMainExecWrapperFactory) {
                httpClient = DWEAIHttpClient.getHttpClientBuid(dwReReouteRoutePlanner, dwDefaultMainExecWrapperFactory)
                        .setConnectionManager(manager).build();
            }
            else {
                httpClient = HttpClients.custom().setConnectionManager(manager).build();
            }
            // create thread to close idle connection
            IdleConnectionMonitorThread monitor = new IdleConnectionMonitorThread(manager);
            // The monitor thread is started only for the pooled client and runs for the life of
            // the JVM unless shutdown is called.
            monitor.start();
        }
        else {
            // create httpClient
            httpClient = DWEAIHttpClient.create(DWEAICallbackFuse.class.getSimpleName(), dwReReouteRoutePlanner,
                    dwDefaultMainExecWrapperFactory);
        }
    }

    /**
     * 执行HTTP POST请求并处理响应数据.
     * <p>
     * 此方法负责执行HTTP POST请求，处理响应数据，并返回包含响应内容的JSONObject.
     * 它会设置HTTP上下文，执行请求（连接重置时重试），
     * 并处理可能的异常情况，包括服务器错误响应.
     *
     * @param fuseParameter 包含执行请求所需参数的对象，包括HttpPost对象、HttpContext、
     *                      请求头、请求体和日志设置
     * @return 包含响应数据的JSONObject，包括响应头、响应体和HTTP状态码
     * @throws Exception 当请求执行过程中发生网络异常、IO异常或服务器返回错误状态码时抛出
     */
    @Override
    public JSONObject execute(DWFuseParameter fuseParameter) throws Exception {
        // The casts rely on the names set by DWEAICallback.executeHttpRequest; a missing
        // httpContext is allowed, and restoreSetting is then skipped.
        HttpPost httpPost = (HttpPost) fuseParameter.get("httpPost");
        HttpContext httpContext = (HttpContext) fuseParameter.get("httpContext");
        Map<String, Object> requestHeader = (Map<String, Object>) fuseParameter.get("requestHeader");
        Map<String, Object> body = (Map<String, Object>) fuseParameter.get("body");
        // Boolean.TRUE.equals treats a missing or non-Boolean value as false.
        boolean isLmcLog = Boolean.TRUE.equals(fuseParameter.get("isLmcLog"));

        // The start time is passed only to the LMC callback event; no duration is computed here.
        long beginTimer = Calendar.getInstance().getTimeInMillis();
        Header[] allHeaders = httpPost.getAllHeaders();
        JSONObject responseJo = new JSONObject();
        String result = "";
        // Stays -1 when the response has no entity, because that path returns before the status is
        // read.
        int statusCode = -1;
        CloseableHttpResponse response = null;
        // The pre-call event sees the request headers as they were after the post was built.
        if (isLmcLog) {
            LmcUtil.callbackEvent(allHeaders, body, requestHeader, beginTimer);
        }
        try {
            // At most three attempts, with waits of 2000 ms after the first failure and 4000 ms
            // after the second, so a third connection reset is rethrown after about 6 seconds of
            // waiting.
            int maxRetries = 3;
            int currentRetry = 0;
            while (currentRetry < maxRetries) {
                try {
                    // The load-balance setting is restored before every attempt, so retries use
                    // the same setting as the first try.
                    if (null != httpContext) {
                        DWLoadBalanceUtils.restoreSetting(httpContext);
                    }
                    // make request
                    response = httpClient.execute(httpPost, httpContext);
                    break;
                }
                catch (SocketException e) {
                    // Only a message containing connection reset, in any case, leads to a retry;
                    // any other SocketException is rethrown at once.
                    if (e.getMessage().toLowerCase().contains("connection reset")) {
                        log.warn("Connection reset occurred: " + e.getMessage());
                        // 实现重试机制
                        currentRetry++;
                        log.warn("Retry attempt: " + currentRetry);
                        // The loop leaves only through break on success or a throw, so response is
                        // set once the loop ends.
                        if (currentRetry == maxRetries) {
                            log.warn("Maximum retries reached. Exiting.");
                            throw e; // 最大重试次数后抛出异常
                        }
                        // 重试前按次数递增等待
                        long backoff = 2000L * currentRetry;
                        // Backoff grows by 2000 ms per attempt: 2000 ms after retry 1 and 4000 ms
                        // after retry 2.
                        log.warn("backoff: " + backoff);
                        try {
                            Thread.sleep(backoff);
                        }
                        catch (InterruptedException ie) {
                            // continue
                        }
                    }
                    else {
                        log.warn("Other SocketException occurred: " + e.getMessage());
                        throw e;
                    }
                }
                catch (Exception e) {
                    throw e;
                }
            }
            // response header
            JSONObject headerJo = new JSONObject();
            // Names are lowercased, and only digi- headers are kept in headerJo; all other
            // response headers are dropped.
            Header[] callbackRtnHeader = response.getAllHeaders();
            List<Header> headers = Arrays.asList(callbackRtnHeader);
            for (Header header: headers) {
                String headerName = header.getName().toLowerCase();
                if (headerName.startsWith("digi-")) {
                    // header:digi-message的值为Base64编码，需解码为UTF-8文字
                    if ("digi-message".equals(headerName)) {
                        // For example, a digi-message value that is Base64 for hello in UTF-8 is
                        // stored as hello. Input that is not valid Base64 makes decode throw
                        // IllegalArgumentException, which fails the call.
                        headerJo.put(headerName, new String(Base64.getDecoder().decode(header.getValue()),
                                StandardCharsets.UTF_8));
                    }
                    else {
                        headerJo.put(headerName, header.getValue());
                    }
                }
            }

            responseJo.put("headers", headerJo);
            // response body
            InputStream content = response.getEntity() == null ? null : response.getEntity().getContent();
            // With no entity, messageBody is empty and the method returns early, so there is no
            // status field, no status-based exception and no return event for LMC.
            if (null == content) {
                responseJo.put("messageBody", "");
                return responseJo;
            }
            InputStreamReader inputStreamReader = new InputStreamReader(content, StandardCharsets.UTF_8);
            // try-with-resources to ensure bufferedReader is closed automatically
            try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
                // readLine drops line breaks, so a body of a, newline, b is stored as ab.
                StringBuffer stringBuffer = new StringBuffer("");
                String str = "";
                while ((str = bufferedReader.readLine()) != null) {
                    stringBuffer.append(str);
                }
                result = stringBuffer.toString();
                responseJo.put("messageBody", result);
            }
            // response status
            statusCode = response.getStatusLine().getStatusCode();
            // The status is recorded for any code, and callers get non-error statuses such as 404
            // or 500 back as normal results.
            responseJo.put("eai-response-http-status", statusCode);
            long endTimer = Calendar.getInstance().getTimeInMillis();
            // A status of 200 logs the normal return event; any other status, with logging on,
            // logs the non-200 event with its code.
            if (isLmcLog && statusCode == 200) {
                LmcUtil.callbackRtnEvent(callbackRtnHeader, result, requestHeader, endTimer);
            }
            else if (isLmcLog) {
                LmcUtil.callbackRtnEventOnNot200(callbackRtnHeader, result, requestHeader, endTimer, statusCode);
            }
        }
        catch (Exception e) {
            // Failures are logged as an exception event when LMC logging is on, then rethrown
            // unchanged for the fuse executor.
            if (isLmcLog) {
                LmcUtil.callbackRtnEventOnException(e, requestHeader, Calendar.getInstance().getTimeInMillis());
            }
            throw e;
        }
        finally {
            // Closing runs on success, on the early return and on failure; any error from close is
            // ignored.
            try {
                response.close();
            }
            catch (Exception e) {
                // response為空則關閉不了，不做處理。
            }
        }
        // Status-based errors are thrown after the response is closed, so the body is already in
        // result and the connection is released.
        switch (statusCode) {
            case 413:
            case 429:
            case 502:
            case 503:
            case 504:
                log.warn(String.format("[DWEAICallbackFuse] HTTP uri: %s, status Code: %d, result: %s",
                        httpPost.getURI().toString(), statusCode, sanitize(result)));
                throw new DWServerErrorException(statusCode, result);
            default:
                return responseJo;
        }
    }

    /**
     * Removing CR and LF keeps the logged body on one log line; null becomes an empty string.
     */
    private String sanitize(Object input) {
        if (null == input) {
            return "";
        }
        return input.toString().replaceAll("[\r\n]", "");
    }

    /**
     * Every five seconds the monitor closes expired connections and connections idle longer than
     * the configured time.
     */
    public static class IdleConnectionMonitorThread extends Thread {

        private final HttpClientConnectionManager manager;

        /**
         * volatile makes a shutdown from another thread visible to the run loop without taking the
         * lock.
         */
        private volatile boolean shutdown;

        public IdleConnectionMonitorThread(HttpClientConnectionManager manager) {
            this.manager = manager;
        }

        @Override
        public void run() {
            try {
                // The flag is checked once per pass, so after shutdown the loop ends within at
                // most one wait.
                while (!this.shutdown) {
                    synchronized (this) {
                        // wait releases the monitor lock, so shutdown can take the lock and call
                        // notifyAll to end the wait early.
                        wait(5000);
                        // close expired connections
                        manager.closeExpiredConnections();
                        EaiConfigProvider configProvider = (EaiConfigProvider) SpringContextUtils
                                .getBean("eaiConfigProvider");
                        // close connections that have been idle longer than the configured milliseconds
                        long maxIdleTime = configProvider.getHttpClientConnectionMaxIdleTime();
                        // The idle limit is read from config on every pass, so a changed value
                        // applies from the next pass onward.
                        manager.closeIdleConnections(maxIdleTime, TimeUnit.MILLISECONDS);
                    }
                }
            }
            catch (InterruptedException ex) {
                // Interruption re-sets the thread's interrupt flag and marks shutdown, so the loop
                // does not start again.
                log.warn("Interrupted!", ex);
                // terminate
                Thread.currentThread().interrupt();
                shutdown();
            }
        }

        /**
         * Setting the flag before notifyAll means the woken loop sees shutdown and exits after
         * finishing its current pass.
         */
        public void shutdown() {
            this.shutdown = true;
            synchronized (this) {
                notifyAll();
            }
        }
    }

}
