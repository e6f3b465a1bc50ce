/*
 * Runs DWHttpClient against a JDK HttpServer on a free loopback port, which is started before each
 * test and stopped after it. The server echoes the request body and the digi-middleware-auth-user
 * header. It answers 404 for /missing, and 503 for the first /flaky call and 200 after that. The
 * shared calls counter counts only /flaky requests, so the retry test can see how many tries went
 * out.
 */
package com.drarenor.http.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarenor.http.client.condition.DWHttpRetryExMessageKeywordsCondition;
import com.drarenor.http.client.condition.DWHttpRetryResponseStatusesCondition;
import com.drarenor.http.client.config.DWDAPPlatformHttpRetryConfigProvider;
import com.drarenor.http.client.config.apollo.DWApolloHttpAPIInfoProvider;
import com.drarenor.http.client.entity.DWJsonEntity;
import com.drarenor.http.client.exception.DWHttpFailedException;
import com.drarenor.http.serializer.DWHttpRetryBackoffDeserializer;
import com.drarenor.http.serializer.DWHttpRetryConditionDeserializer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DWHttpClientTest {

    private HttpServer server;
    /**
     * Only /flaky requests advance it, because && skips getAndIncrement for other paths.
     */
    private final AtomicInteger calls = new AtomicInteger();

    @BeforeEach
    void start() throws IOException {
        // Port 0 picks a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // echoes the body and the user-token header; /flaky answers 503 on its first call
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            // For /flaky, the first getAndIncrement returns 0 and gives 503; the second returns 1
            // and gives 200.
            int status = path.equals("/missing") ? 404 : path.equals("/flaky") && calls.getAndIncrement() == 0 ? 503 : 200;
            // A missing header is concatenated as the text "null". The body is inserted raw, so it
            // must itself be JSON.
            String answer = status == 404 ? "{\"message\":\"no such thing\"}"
                    : "{\"user\":\"" + exchange.getRequestHeaders().getFirst("digi-middleware-auth-user")
                    + "\",\"echo\":" + new String(body, StandardCharsets.UTF_8) + "}";
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // The length is taken in bytes, not characters, since a Chinese character takes more
            // than one byte in UTF-8.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @AfterEach
    void stop() {
        // A delay of 0 stops the server without waiting for exchanges still open.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    @SuppressWarnings("unchecked")
    void sendsJsonWithSuppliedHeadersAndReadsTheAnswer() throws IOException {
        HttpPost post = new HttpPost(url("/echo"));
        // A non-ASCII value checks that the UTF-8 round trip through request and answer keeps the
        // text intact.
        post.setEntity(new DWJsonEntity(Collections.singletonMap("name", "中文")));

        // The supplied map is sent as request headers, and the JSON answer is read into a Map.
        Map<String, Object> answer = new DWHttpClient().execute(post, Map.class,
                () -> Collections.singletonMap("digi-middleware-auth-user", "u-token"));

        assertEquals("u-token", answer.get("user"));
        assertEquals("中文", ((Map<String, Object>) answer.get("echo")).get("name"));
    }

    @Test
    void failedStatusThrowsWithStatusAndBody() {
        HttpPost post = new HttpPost(url("/missing"));

        // A non-2xx answer throws and keeps both the status and the body; the body can later be
        // read as a Map.
        DWHttpFailedException e = assertThrows(DWHttpFailedException.class,
                () -> new DWHttpClient().execute(post, String.class));

        assertEquals(404, e.getStatusCode());
        assertEquals("no such thing", e.getEntity(Map.class).get("message"));
    }

    @Test
    void eaiCallIsRetriedOnPlatformDefaultStatus() throws IOException {
        // The condition types and the arithmeticSequence backoff are registered before the manager
        // is built.
        DWHttpRetryConditionDeserializer.register(DWHttpRetryResponseStatusesCondition.class);
        DWHttpRetryConditionDeserializer.register(DWHttpRetryExMessageKeywordsCondition.class);
        DWHttpRetryBackoffDeserializer.register("arithmeticSequence", DWHttpRetryArithmeticSequenceBackoff.class);
        DWHttpRetryManager manager = new DWHttpRetryManager(new DWDAPPlatformHttpRetryConfigProvider(),
                new DWApolloHttpAPIInfoProvider(null), host -> null, new DWHttpRetryProperties());
        // Apache's client asks this strategy after each response whether to send the request
        // again.
        DWHttpClient client = new DWHttpClient(HttpClients.custom()
                .setServiceUnavailableRetryStrategy(new DWDefaultAPIResponseRetryStrategy(manager)).build());
        HttpPost post = new HttpPost(url("/flaky"));
        post.setHeader("digi-service", "{\"name\":\"demo.service\"}");
        post.setEntity(new DWJsonEntity("{}"));

        String answer = client.execute(post, String.class);

        // 2 = the first 503 plus one retry that got 200. The answer shows "null" because no user
        // header was sent.
        assertEquals(2, calls.get());
        assertEquals("{\"user\":\"null\",\"echo\":{}}", answer);
    }
}
