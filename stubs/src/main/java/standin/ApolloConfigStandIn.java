// Stand-in for the Apollo config service (meta server and config service), which can't be had here.
// It serves what the served apollo-client 2.1.0 calls: the service list (/services/config), a
// namespace's release (/configs/{appId}/{cluster}/{namespace}, 304 when the release key is unchanged)
// and the long-polled notifications (/notifications/v2, answered at once when a namespace the client
// names has a newer release, else held up to 30 s and answered 304). It serves what is put into it:
// through put/putContent, or over HTTP with PUT /standin/{appId}/{namespace} (a properties body, or the
// file's content for a namespace with another extension such as log4j2.xml). A namespace never put is
// served empty. Namespaces are named as the client names them, "x.properties" being "x".
// Start: java standin.ApolloConfigStandIn <port>  (the program's configCenterUrl is http://127.0.0.1:<port>)
package standin;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

public class ApolloConfigStandIn implements Closeable {

    /**
     * A long poll is held for 30 s here, where the Apollo config service holds it for 60 s.
     */
    private static final long HOLD_MILLIS = 30_000L;

    private final Gson gson = new Gson();
    private final HttpServer server;
    /** appId + "+" + namespace → the release: its configurations and its notification id. */
    private final Map<String, Map<String, String>> releases = new HashMap<>();
    private final Map<String, Long> notificationIds = new HashMap<>();
    private long lastNotificationId;

    public ApolloConfigStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        // This is a fixed list naming only this server, where the Apollo meta server lists the
        // config service instances registered with it.
        server.createContext("/services/config", ex -> answer(ex, 200, gson.toJson(Collections.singletonList(
                Map.of("appName", "APOLLO-CONFIGSERVICE", "instanceId", "standin", "homepageUrl", getUrl() + "/")))));
        server.createContext("/configs/", this::config);
        server.createContext("/notifications/v2", this::notifications);
        server.createContext("/standin/", this::control);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ApolloConfigStandIn standIn = new ApolloConfigStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Apollo config service stand-in at " + standIn.getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Releases a properties namespace with these key/values, replacing its earlier release. */
    public synchronized void put(String appId, String namespace, Map<String, String> configurations) {
        String key = key(appId, namespace);
        releases.put(key, new LinkedHashMap<>(configurations));
        notificationIds.put(key, ++lastNotificationId);
        notifyAll();
    }

    /** Releases a file namespace (xml, json, yaml, txt...) with this content. */
    public void putContent(String appId, String namespace, String content) {
        put(appId, namespace, Map.of("content", content));
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static String key(String appId, String namespace) {
        String name = namespace.endsWith(".properties") ? namespace.substring(0, namespace.length() - 11) : namespace;
        return appId + "+" + name;
    }

    private void config(HttpExchange exchange) throws IOException {
        // /configs/{appId}/{cluster}/{namespace}
        String[] path = exchange.getRequestURI().getPath().split("/");
        String appId = decode(path[2]);
        String namespace = decode(path[4]);
        String releaseKey;
        Map<String, String> configurations;
        synchronized (this) {
            // Only appId and namespace pick the release, and the cluster is just echoed back,
            // where Apollo keeps releases per cluster. A namespace never put gets release key "-1"
            // and no configurations, where Apollo answers 404.
            releaseKey = String.valueOf(notificationIds.getOrDefault(key(appId, namespace), -1L));
            configurations = releases.getOrDefault(key(appId, namespace), Collections.emptyMap());
        }
        if (releaseKey.equals(query(exchange).get("releaseKey"))) {
            answer(exchange, 304, null);
            return;
        }
        Map<String, Object> release = new LinkedHashMap<>();
        release.put("appId", appId);
        release.put("cluster", decode(path[3]));
        release.put("namespaceName", namespace);
        release.put("configurations", configurations);
        release.put("releaseKey", releaseKey);
        answer(exchange, 200, gson.toJson(release));
    }

    private void notifications(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String appId = query.get("appId");
        String cluster = query.getOrDefault("cluster", "default");
        List<Map<String, Object>> asked = gson.fromJson(query.get("notifications"),
                new TypeToken<List<Map<String, Object>>>() { }.getType());
        List<Map<String, Object>> changed = new ArrayList<>();
        long until = System.currentTimeMillis() + HOLD_MILLIS;
        synchronized (this) {
            while (true) {
                for (Map<String, Object> item : asked) {
                    String namespace = (String) item.get("namespaceName");
                    long id = notificationIds.getOrDefault(key(appId, namespace), -1L);
                    if (id > ((Number) item.get("notificationId")).longValue()) {
                        Map<String, Object> notification = new LinkedHashMap<>();
                        notification.put("namespaceName", namespace);
                        notification.put("notificationId", id);
                        notification.put("messages", Map.of("details",
                                Map.of(String.join("+", appId, cluster, key(appId, namespace).substring(appId.length() + 1)), id)));
                        changed.add(notification);
                    }
                }
                long left = until - System.currentTimeMillis();
                if (!changed.isEmpty() || left <= 0) {
                    break;
                }
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        if (changed.isEmpty()) {
            answer(exchange, 304, null);
        } else {
            answer(exchange, 200, gson.toJson(changed));
        }
    }

    /** PUT /standin/{appId}/{namespace}: releases the body (properties text, or a file's content). */
    private void control(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String namespace = decode(path[3]);
        if (!namespace.contains(".") || namespace.endsWith(".properties")) {
            Properties properties = new Properties();
            properties.load(new StringReader(body));
            Map<String, String> configurations = new LinkedHashMap<>();
            properties.stringPropertyNames().forEach(k -> configurations.put(k, properties.getProperty(k)));
            put(decode(path[2]), namespace, configurations);
        } else {
            putContent(decode(path[2]), namespace, body);
        }
        answer(exchange, 200, "{}");
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        return params;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, status == 304 ? -1 : body.length);
        if (status != 304) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
