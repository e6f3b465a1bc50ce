// Stand-in for the Nacos naming server (1.x open API), which can't be had here. It serves only what
// the nacos-client 1.4.6 and the registry code call: create a service (form POST), query one, list
// the services of a group (paged) and delete one, under /nacos/v1/ns/service. Services are kept in
// memory per namespace and group, as they are sent.
// Start: java standin.NacosNamingStandIn <port>
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class NacosNamingStandIn implements Closeable {

    private final Gson gson = new Gson();
    private final HttpServer server;
    /** namespaceId@@groupName@@serviceName → the service as sent. */
    private final Map<String, Map<String, Object>> services = new ConcurrentHashMap<>();

    public NacosNamingStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/nacos/v1/ns/service", this::handle);
        server.start();
    }

    /** host:port, the value of the client's serverAddr. */
    public String getServerAddr() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String namespace = params.getOrDefault("namespaceId", "public");
        String group = params.getOrDefault("groupName", "DEFAULT_GROUP");
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.endsWith("/service/list") && "GET".equals(method)) {
            List<String> names = new ArrayList<>();
            String prefix = namespace + "@@" + group + "@@";
            new TreeMap<>(services).keySet().stream().filter(k -> k.startsWith(prefix))
                    .forEach(k -> names.add(k.substring(prefix.length())));
            int pageNo = Integer.parseInt(params.getOrDefault("pageNo", "1"));
            int pageSize = Integer.parseInt(params.getOrDefault("pageSize", "10"));
            long from = Math.min((long) (pageNo - 1) * pageSize, names.size());
            long to = Math.min(from + pageSize, names.size());
            Map<String, Object> list = new HashMap<>();
            list.put("count", names.size());
            list.put("doms", names.subList((int) from, (int) to));
            send(exchange, 200, gson.toJson(list));
            return;
        }
        String name = params.get("serviceName");
        if (name == null || !path.endsWith("/service")) {
            send(exchange, 400, "caused: serviceName is missing;");
            return;
        }
        String key = namespace + "@@" + group + "@@" + name;
        switch (method) {
            case "POST":
                if (services.containsKey(key)) {
                    send(exchange, 400, "caused: specified service already exists, serviceName : " + name + ";");
                    return;
                }
                Map<String, Object> service = new HashMap<>();
                service.put("name", name);
                service.put("groupName", group);
                service.put("namespaceId", namespace);
                service.put("protectThreshold", Float.parseFloat(params.getOrDefault("protectThreshold", "0")));
                String metadata = params.get("metadata");
                service.put("metadata", metadata == null || metadata.isEmpty() ? new HashMap<>() : gson.fromJson(metadata, Map.class));
                service.put("selector", params.get("selector") == null ? null : gson.fromJson(params.get("selector"), Map.class));
                services.put(key, service);
                send(exchange, 200, "ok");
                return;
            case "DELETE":
                if (services.remove(key) == null) {
                    send(exchange, 400, "caused: service " + group + "@@" + name + " is not found!;");
                } else {
                    send(exchange, 200, "ok");
                }
                return;
            case "GET":
                Map<String, Object> found = services.get(key);
                if (found == null) {
                    send(exchange, 400, "caused: service " + group + "@@" + name + " is not found!;");
                } else {
                    send(exchange, 200, gson.toJson(found));
                }
                return;
            // A PUT, which the Nacos 1.x open API uses to update a service, gets 405 here, so a
            // service sent once stays as sent until it is deleted.
            default:
                send(exchange, 405, "");
        }
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        NacosNamingStandIn standIn = new NacosNamingStandIn(Integer.parseInt(args[0]));
        System.out.println("nacos naming stand-in at " + standIn.getServerAddr());
    }
}
