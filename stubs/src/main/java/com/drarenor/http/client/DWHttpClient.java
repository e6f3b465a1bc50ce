// Stand-in for the maker's DW HTTP client library (com.drarenor.http): sends requests through an Apache HttpClient 4.5 and reads
// JSON answers with Gson. A typed call returns the body read as the asked type and throws
// DWHttpFailedException for a status other than 2xx.
package com.drarenor.http.client;

import com.drarenor.http.client.entity.DWHttpResponseEntity;
import com.drarenor.http.client.exception.DWHttpFailedException;
import com.drarenor.http.context.DWLoadBalanceUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class DWHttpClient {

    private static final Gson GSON = new Gson();

    private static volatile HttpClient defaultSource;

    private final HttpClient source;

    private boolean loadBalanceEnabled;

    /** A client over one shared Apache client that uses the JVM's system settings. */
    public DWHttpClient() {
        this(defaultSource());
    }

    public DWHttpClient(HttpClient source) {
        this.source = source;
    }

    private static HttpClient defaultSource() {
        if (defaultSource == null) {
            synchronized (DWHttpClient.class) {
                if (defaultSource == null) {
                    defaultSource = HttpClients.createSystem();
                }
            }
        }
        return defaultSource;
    }

    /**
     * The http-client setting wins over the global one; with neither set, load balancing is off.
     */
    public void initLoadBalance(String loadBalanceEnable, String httpclientLoadBalanceEnable) {
        String enabled = httpclientLoadBalanceEnable != null ? httpclientLoadBalanceEnable : loadBalanceEnable;
        this.loadBalanceEnabled = Boolean.parseBoolean(enabled);
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return send(request, null, null);
    }

    public HttpResponse execute(HttpUriRequest request, DWRequestOption option) throws IOException {
        return send(request, null, option);
    }

    public HttpResponse execute(HttpUriRequest request, Supplier<Map<String, String>> headerSupplier) throws IOException {
        return send(request, headerSupplier, null);
    }

    public <R> R execute(HttpUriRequest request, Class<R> classOfR) throws IOException {
        return execute(request, (Type) classOfR);
    }

    public <R> R execute(HttpUriRequest request, Type typeOfR) throws IOException {
        return read(readBody(request, send(request, null, null)), typeOfR);
    }

    public <R> R execute(HttpUriRequest request, Class<R> classOfR, Supplier<Map<String, String>> headerSupplier)
            throws IOException {
        return read(readBody(request, send(request, headerSupplier, null)), classOfR);
    }

    /** Calls a DAP service and returns its standard response, the "response" part read as T. */
    public <T> DWHttpResponseEntity<T> executeAndGetDWHttpResponseEntity(HttpUriRequest request, Class<T> classOfT)
            throws IOException {
        String body = readBody(request, send(request, null, null));
        DWHttpResponseEntity<T> entity = new DWHttpResponseEntity<>();
        JsonElement json = body == null || body.trim().isEmpty() ? null : JsonParser.parseString(body);
        if (json != null && json.isJsonObject() && json.getAsJsonObject().has("response")) {
            entity.setResult(GSON.fromJson(json.getAsJsonObject().get("response"), classOfT));
        }
        return entity;
    }

    private HttpResponse send(HttpUriRequest request, Supplier<Map<String, String>> headerSupplier,
                              DWRequestOption option) throws IOException {
        if (headerSupplier != null) {
            Map<String, String> headers = headerSupplier.get();
            if (headers != null) {
                headers.forEach((name, value) -> {
                    if (value != null) {
                        request.setHeader(name, value);
                    }
                });
            }
        }
        attachAppAuthInfo(request);
        HttpClientContext context = HttpClientContext.create();
        boolean loadBalance = option != null ? option.isLoadBalance() : DWLoadBalanceUtils.isLoadBalance();
        context.setAttribute(DWLoadBalanceUtils.CONTEXT_KEY_LOAD_BALANCE, loadBalanceEnabled && loadBalance);
        return source.execute(request, context);
    }

    /**
     * When auto-attach is on, a request without this app's token gets it (and the secret), unless
     * the called host serves an excluded app.
     */
    private static void attachAppAuthInfo(HttpUriRequest request) {
        DWHttpClientProperties properties = DWHttpClientProperties.getProperties();
        if (properties == null || !properties.getAttachAppAuthInfoProperties().isEnabled()
                || request.containsHeader("digi-middleware-auth-app")
                || properties.getIamApToken() == null || properties.getIamApToken().isEmpty()) {
            return;
        }
        DWHttpRetryManager manager = DWHttpRetryManager.getDWHttpRetryManager();
        if (manager != null && request.getURI().isAbsolute()) {
            String appId = manager.getHostAppIdMapper().getAppId(URIUtils.extractHost(request.getURI()));
            if (appId != null && properties.getAttachAppAuthInfoProperties().getExcludeAppIdSet().contains(appId)) {
                return;
            }
        }
        request.setHeader("digi-middleware-auth-app", properties.getIamApToken());
        if (properties.getIamApSecret() != null && !properties.getIamApSecret().isEmpty()) {
            request.setHeader("digi-middleware-auth-app-secret", properties.getIamApSecret());
        }
    }

    private static String readBody(HttpUriRequest request, HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        String body = entity == null ? null : EntityUtils.toString(entity, StandardCharsets.UTF_8);
        int status = response.getStatusLine().getStatusCode();
        if (status < 200 || status >= 300) {
            String url = request.getURI().toString();
            throw new DWHttpFailedException(
                    String.format("HTTP %s %s failed with status %s", request.getMethod(), url, status), url, status, body);
        }
        return body;
    }

    @SuppressWarnings("unchecked")
    private static <R> R read(String body, Type typeOfR) {
        if (typeOfR == String.class) {
            return (R) body;
        }
        if (body == null || body.trim().isEmpty()) {
            return null;
        }
        return GSON.fromJson(body, typeOfR);
    }
}
