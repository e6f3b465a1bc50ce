// Stand-in for the maker's DW HTTP client library (com.drarenor.http): decides whether a failed call is retried. The rule for a
// call comes from the config provider by the called host's app id and whether it is an EAI call;
// the default rules are used only where DWHttpRetryProperties turns them on. A call that got no
// response, or whose host is unknown, is retried up to 3 times when the properties force it.
package com.drarenor.http.client;

import com.drarenor.http.client.config.DWHttpAPIInfoProvider;
import com.drarenor.http.client.config.DWHttpRetryConfig;
import com.drarenor.http.client.config.DWHttpRetryConfigProvider;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.protocol.HttpContext;

public class DWHttpRetryManager {

    static final int FORCED_RETRIES = 3;

    private static volatile DWHttpRetryManager manager;

    private final DWHttpRetryConfigProvider retryConfigProvider;
    private final DWHttpAPIInfoProvider apiInfoProvider;
    private final DWHTTPHostAppIdMapper hostAppIdMapper;
    private final DWHttpRetryProperties retryProperties;

    public DWHttpRetryManager(DWHttpRetryConfigProvider retryConfigProvider, DWHttpAPIInfoProvider apiInfoProvider,
                              DWHTTPHostAppIdMapper hostAppIdMapper, DWHttpRetryProperties retryProperties) {
        this.retryConfigProvider = retryConfigProvider;
        this.apiInfoProvider = apiInfoProvider;
        this.hostAppIdMapper = hostAppIdMapper;
        this.retryProperties = retryProperties;
    }

    public static DWHttpRetryManager getDWHttpRetryManager() {
        return manager;
    }

    public static void setDWHttpRetryManager(DWHttpRetryManager retryManager) {
        manager = retryManager;
    }

    public DWHTTPHostAppIdMapper getHostAppIdMapper() {
        return hostAppIdMapper;
    }

    /** Whether to send the request again after it failed with this exception. */
    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
        if ((exception instanceof NoHttpResponseException && retryProperties.isForceToRetryNoHttpResponseException())
                || (exception instanceof UnknownHostException && retryProperties.isForceToRetryUnknownHostException())) {
            return executionCount <= FORCED_RETRIES;
        }
        Integer status = exception instanceof DWHttpResponseInterceptor.RetryableResponseException
                ? ((DWHttpResponseInterceptor.RetryableResponseException) exception).getStatusCode() : null;
        DWHttpRetryConfig config = getRetryConfig(context);
        if (config == null || executionCount > config.getMaxRetries()
                || !config.matches(status, status == null ? exception : null)) {
            return false;
        }
        if (retryProperties.isUserConfigCheckIdempotence() && !isIdempotent(HttpClientContext.adapt(context).getRequest())) {
            return false;
        }
        sleep(config.getInterval(executionCount));
        return true;
    }

    /** Whether to send the request again after this response. */
    public boolean retryResponse(HttpResponse response, int executionCount, HttpContext context) {
        DWHttpRetryConfig config = getRetryConfig(context);
        return config != null && executionCount <= config.getMaxRetries()
                && config.matches(response.getStatusLine().getStatusCode(), null);
    }

    /** Milliseconds to wait before the given retry of the request in this context. */
    public long getRetryInterval(int executionCount, HttpContext context) {
        DWHttpRetryConfig config = getRetryConfig(context);
        return config == null ? 0 : config.getInterval(executionCount);
    }

    private DWHttpRetryConfig getRetryConfig(HttpContext context) {
        HttpClientContext clientContext = HttpClientContext.adapt(context);
        HttpRequest request = clientContext.getRequest();
        if (request == null) {
            return null;
        }
        boolean eaiApi = apiInfoProvider.isEaiApi(request);
        if (eaiApi ? !retryProperties.isEaiAPIDefaultConfigEnabled() : !retryProperties.isGeneralAPIDefaultConfigEnabled()) {
            return null;
        }
        HttpHost target = clientContext.getTargetHost();
        String appId = target == null ? null : hostAppIdMapper.getAppId(target);
        return retryConfigProvider.getRetryConfig(appId, eaiApi);
    }

    private static boolean isIdempotent(HttpRequest request) {
        String method = request == null ? "" : request.getRequestLine().getMethod();
        return !("POST".equalsIgnoreCase(method) || "PATCH".equalsIgnoreCase(method));
    }

    private static void sleep(long millis) {
        if (millis <= 0) {
            return;
        }
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
