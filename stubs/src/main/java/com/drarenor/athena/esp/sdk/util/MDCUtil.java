// Stand-in for the maker's ESP SDK (com.drarenor.athena.esp.sdk): asks the metadata center (URL set by EspSdkInitialize)
// for a service's idempotency setting.
package com.drarenor.athena.esp.sdk.util;

import com.drarenor.athena.esp.sdk.init.EspSdkInitialize;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public final class MDCUtil {

    private static final CloseableHttpClient HTTP_CLIENT = HttpClients.createSystem();

    private MDCUtil() {
    }

    /** The metadata center's answer, read from JSON; a failed call throws UncheckedIOException. */
    public static Object getApiIdempotency(String serviceName, String tenantId) {
        String mdcUrl = EspSdkInitialize.getMdcUrl();
        if (mdcUrl == null || mdcUrl.isEmpty()) {
            throw new IllegalStateException("ESP SDK not initialized (no MDC URL)");
        }
        try {
            HttpGet get = new HttpGet(new URIBuilder(mdcUrl + "/api/mdc/v1/service/idempotency")
                    .addParameter("serviceName", serviceName).addParameter("tenantId", tenantId).build());
            return get(get);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Object get(HttpGet get) throws IOException {
        try (CloseableHttpResponse response = HTTP_CLIENT.execute(get)) {
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            int status = response.getStatusLine().getStatusCode();
            if (status < 200 || status >= 300) {
                throw new IOException("MDC answered " + status + ": " + body);
            }
            return new Gson().fromJson(body, Object.class);
        }
    }
}
