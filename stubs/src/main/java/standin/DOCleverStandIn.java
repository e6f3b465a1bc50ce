// Stand-in for the hosts that the service-registry code reads API definitions from and writes them
// to, which can't be had here: the DOClever API-doc server (/user/login, /team/projectlist,
// /version/list, /project/interface, /interface/item) and the metadata-cache (MC) service (a POST of
// one API's metadata under /mc). DOClever serves the one project it is given (its versions and
// interfaces) to a logged-in session; MC keeps each metadata document by its api_name.
// Start: java standin.DOCleverStandIn <port> <project.json>, project.json as {"team":..,"project":
// {"_id":..,"name":..},"versions":[{"_id":..,"version":..,"interfaces":[{"_id":..,"name":..,
// "method":..,"url":..,"group":..,"remark":..}]}]}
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
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class DOCleverStandIn implements Closeable {

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final Map<String, Object> project;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<String, Object>> metadata = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public DOCleverStandIn(int port, String projectJson) throws IOException {
        this.project = gson.fromJson(projectJson, Map.class);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** host:port of DOClever and of the metadata cache. */
    public String getServerAddress() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The metadata documents received by the metadata cache, by api_name. */
    public Map<String, Map<String, Object>> getMetadata() {
        return metadata;
    }

    @SuppressWarnings("unchecked")
    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.startsWith("/mc")) {
            Map<String, Object> document = gson.fromJson(body, Map.class);
            Object apiName = document == null ? null : document.get("api_name");
            if (apiName == null) {
                send(exchange, answer("001", "api_name is missing"));
            } else {
                metadata.put(apiName.toString(), document);
                send(exchange, answer("000", "ok"));
            }
            return;
        }
        if ("/user/login".equals(path)) {
            Map<String, Object> login = gson.fromJson(body, Map.class);
            Object name = login == null ? null : login.get("name");
            // Any non-empty name logs in and the password is never read, unlike DOClever, which
            // checks it.
            if (name == null || name.toString().isEmpty()) {
                send(exchange, Map.of("code", 400, "msg", "name is missing"));
                return;
            }
            String sid = UUID.randomUUID().toString();
            sessions.add(sid);
            exchange.getResponseHeaders().add("Set-Cookie", "connect.sid=" + sid + "; Path=/; HttpOnly");
            send(exchange, Map.of("code", 200, "data", Map.of("_id", "u-" + name, "name", name)));
            return;
        }
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String sid = cookie == null || !cookie.contains("connect.sid=") ? "" : cookie.split("connect.sid=")[1].split(";")[0];
        if (!sessions.contains(sid)) {
            send(exchange, Map.of("code", 500, "msg", "not logged in"));
            return;
        }
        Map<String, Object> projectInfo = (Map<String, Object>) project.get("project");
        List<Map<String, Object>> versions = (List<Map<String, Object>>) project.get("versions");
        switch (path) {
            case "/team/projectlist":
                send(exchange, ok(query.get("id") != null && query.get("id").equals(project.get("team"))
                        ? List.of(projectInfo) : List.of()));
                return;
            case "/version/list":
                List<Map<String, Object>> page = new ArrayList<>();
                if (projectInfo.get("_id").equals(query.get("project")) && "0".equals(query.get("page"))) {
                    versions.forEach(v -> page.add(Map.of("_id", v.get("_id"), "version", v.get("version"))));
                }
                send(exchange, ok(page));
                return;
            case "/project/interface":
                Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<>();
                for (Map<String, Object> api : interfaces(exchange, versions)) {
                    groups.computeIfAbsent((String) api.get("group"), g -> new ArrayList<>()).add(
                            Map.of("_id", api.get("_id"), "name", api.get("name"), "method", api.get("method"), "url", api.get("url")));
                }
                List<Map<String, Object>> groupList = new ArrayList<>();
                groups.forEach((name, apis) -> groupList.add(Map.of("type", 0, "name", name, "data", apis)));
                send(exchange, ok(Map.of("data", groupList)));
                return;
            case "/interface/item":
                for (Map<String, Object> api : interfaces(exchange, versions)) {
                    if (api.get("_id").equals(query.get("id"))) {
                        send(exchange, ok(item(api, projectInfo)));
                        return;
                    }
                }
                send(exchange, Map.of("code", 404, "msg", "interface not found"));
                return;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
        }
    }

    /** The interfaces of the version named by the docleverversion header. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> interfaces(HttpExchange exchange, List<Map<String, Object>> versions) {
        String version = exchange.getRequestHeaders().getFirst("docleverversion");
        for (Map<String, Object> v : versions) {
            if (v.get("_id").equals(version)) {
                return (List<Map<String, Object>>) v.get("interfaces");
            }
        }
        return List.of();
    }

    private static Map<String, Object> item(Map<String, Object> api, Map<String, Object> projectInfo) {
        Map<String, Object> request = new HashMap<>();
        request.put("queryParam", List.of());
        request.put("header", List.of(Map.of("name", "token", "remark", "user token")));
        request.put("bodyInfo", null);
        request.put("outParam", null);
        Map<String, Object> failed = new HashMap<>();
        failed.put("header", List.of());
        failed.put("outParam", null);
        Map<String, Object> item = new HashMap<>(api);
        item.put("remark", api.getOrDefault("remark", ""));
        item.put("project", projectInfo);
        item.put("group", Map.of("name", api.get("group")));
        // The parameters are fixed here and are the same for every interface, where DOClever
        // returns those saved with the interface.
        item.put("param", List.of(request, failed));
        return item;
    }

    private static Map<String, Object> ok(Object data) {
        return Map.of("code", 200, "data", data);
    }

    private static Map<String, Object> answer(String code, String description) {
        return Map.of("execution", Map.of("code", code, "description", description));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private void send(HttpExchange exchange, Object answer) throws IOException {
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        DOCleverStandIn standIn = new DOCleverStandIn(Integer.parseInt(args[0]), Files.readString(Paths.get(args[1])));
        System.out.println("DOClever and metadata-cache stand-in at " + standIn.getServerAddress());
    }
}
