// Stand-in for the maker's ESP SDK (com.drarenor.athena.esp.sdk): sends an EAI call to the ESP URL set by EspSdkInitialize,
// as the EAI protocol's digi-* headers and a JSON body, and returns the answer's body.
package com.drarenor.athena.esp.sdk;

import com.drarenor.athena.esp.sdk.init.EspSdkInitialize;
import com.drarenor.athena.esp.sdk.model.RequestModel;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public final class Invoker {

    private static final CloseableHttpClient HTTP_CLIENT = HttpClients.createSystem();

    private Invoker() {
    }

    public static String invokeRestSync(RequestModel requestModel) throws IOException {
        return send(requestModel, "sync", null, null);
    }

    /** An asynchronous call: the answer is later sent to the named callback service. */
    public static String invokeRestFasync(RequestModel requestModel, String callbackServiceName,
                                          Map<String, String> callbackHeaders) throws IOException {
        return send(requestModel, "fasync", callbackServiceName, callbackHeaders);
    }

    private static String send(RequestModel model, String digiType, String callbackServiceName,
                               Map<String, String> callbackHeaders) throws IOException {
        String espUrl = EspSdkInitialize.getEspUrl();
        if (espUrl == null || espUrl.isEmpty()) {
            throw new IOException("ESP SDK not initialized (no ESP URL)");
        }
        Gson gson = new Gson();
        Map<String, Object> host = new LinkedHashMap<>();
        host.put("prod", model.getHostProd());
        host.put("ver", model.getHostVer());
        host.put("id", model.getHostId());
        host.put("timestamp", String.valueOf(System.currentTimeMillis()));
        Map<String, Object> service = new LinkedHashMap<>();
        service.put("prod", model.getServiceProd());
        service.put("name", model.getServiceName());
        service.put("tenant_id", model.getTenantId());
        String hostJson = gson.toJson(host);
        String serviceJson = gson.toJson(service);

        HttpPost post = new HttpPost(espUrl);
        model.getHeaderMap().forEach(post::setHeader);
        post.setHeader("digi-type", digiType);
        post.setHeader("digi-protocol", "raw");
        post.setHeader("digi-host", hostJson);
        post.setHeader("digi-service", serviceJson);
        post.setHeader("digi-key", DigestUtils.md5Hex(hostJson + serviceJson).toUpperCase());
        post.setHeader("digi-datakey", gson.toJson(model.getDatakeyMap()));
        if (callbackServiceName != null) {
            post.setHeader("digi-callback-callback", callbackServiceName);
            if (callbackHeaders != null) {
                // each comes back on the callback as digi-callback-<name>; a header set already (the callback
                // name, or one given as a callback header) is kept
                callbackHeaders.forEach((name, value) -> {
                    if (name.startsWith("digi-callback-") && !post.containsHeader(name)) {
                        post.setHeader(name, value);
                    }
                });
                callbackHeaders.forEach((name, value) -> {
                    if (!name.startsWith("digi-callback-") && !post.containsHeader("digi-callback-" + name)) {
                        post.setHeader("digi-callback-" + name, value);
                    }
                });
            }
        }
        post.setEntity(new StringEntity(model.getBodyJsonString(), ContentType.APPLICATION_JSON));
        try (CloseableHttpResponse response = HTTP_CLIENT.execute(post)) {
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            int status = response.getStatusLine().getStatusCode();
            if (status < 200 || status >= 300) {
                throw new IOException("ESP answered " + status + ": " + body);
            }
            return body;
        }
    }
}
