// Stand-in for the IAM sign-in service, a host that can't be had here: the token endpoints that the
// IAM client calls. /api/iam/v2/identity/token/analyze answers the user of a token it was told
// about (digi-middleware-auth-user header), /api/iam/v2/identity/token/integration a told token of
// the tenant asked for; any other token or tenant is refused with 401. /api/iam/v2/tenant/simples
// answers the id and name of each asked tenant that a told token belongs to. /api/iam/v2/dev/app/id/{appId}
// answers a told app (id, name, tenant) and /api/iam/v2/dev/current/tenant/apps the told apps of the
// tenant of the token sent, both to a told token only. /api/iam/v2/identity/login signs a told user in
// with its password: a new token of the user, told like the others; a wrong user or password gets 401.
// It is told tokens, apps and users at start, by call, or by POST /standin/token?token=&userId=&tenantId=,
// /standin/app?appId=&name=&tenantId=, /standin/user?userId=&password=&tenantId=. The service permission
// checks (/api/iam/v2/permission/user|tenant/service/verify) allow a tenant the paths it was granted (grant,
// or POST /standin/permission?tenantId=&path=) and refuse any other with 403.
// Start: java standin.IamStandIn <port> [<token>=<userId>@<tenantId> | app:<appId>=<name>@<tenantId> | user:<userId>=<password>@<tenantId> ...]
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
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class IamStandIn implements Closeable {

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> apps = new ConcurrentHashMap<>();
    private final Map<String, String[]> passwords = new ConcurrentHashMap<>();
    private final Set<String> grants = ConcurrentHashMap.newKeySet();

    public IamStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/iam/v2/identity/token/analyze", this::analyze);
        server.createContext("/api/iam/v2/identity/token/integration", this::integration);
        server.createContext("/api/iam/v2/tenant/simples", this::tenants);
        server.createContext("/api/iam/v2/dev/app/id/", this::app);
        server.createContext("/api/iam/v2/dev/current/tenant/apps", this::tenantApps);
        server.createContext("/api/iam/v2/identity/login", this::login);
        server.createContext("/api/iam/v2/permission/", this::permission);
        tell("/standin/permission", query -> grant(query.get("tenantId"), query.get("path")));
        tell("/standin/token", query -> addToken(query.get("token"), query.get("userId"), query.get("tenantId")));
        tell("/standin/app", query -> addApp(query.get("appId"), query.get("name"), query.get("tenantId")));
        tell("/standin/user", query -> addUser(query.get("userId"), query.get("password"), query.get("tenantId")));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        IamStandIn standIn = new IamStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        for (int i = 1; i < args.length; i++) {
            String[] tokenAndUser = args[i].split("=", 2);
            String[] userAndTenant = tokenAndUser[1].split("@", 2);
            if (tokenAndUser[0].startsWith("app:")) {
                standIn.addApp(tokenAndUser[0].substring(4), userAndTenant[0], userAndTenant[1]);
            } else if (tokenAndUser[0].startsWith("user:")) {
                standIn.addUser(tokenAndUser[0].substring(5), userAndTenant[0], userAndTenant[1]);
            } else {
                standIn.addToken(tokenAndUser[0], userAndTenant[0], userAndTenant[1]);
            }
        }
        System.out.println("IAM stand-in at " + standIn.getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The token is then the sign-in of the user in the tenant (its sid is the tenant id when that is
     * a number, else 0).
     */
    public void addToken(String token, String userId, String tenantId) {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", userId);
        user.put("name", userId);
        user.put("sid", (long) Math.abs(userId.hashCode()));
        user.put("tenantId", tenantId);
        user.put("tenantName", tenantId);
        user.put("tenantSid", tenantId.matches("\\d{1,18}") ? Long.parseLong(tenantId) : 0L);
        users.put(token, user);
    }

    /** The app is then answered by its id, named the same in every language, among its tenant's apps. */
    public void addApp(String appId, String name, String tenantId) {
        apps.put(appId, Map.of("id", appId, "tenantId", tenantId, "tenantName", tenantId, "nameCN", name, "nameTW", name, "nameUS", name));
    }

    /** The user then signs in to the tenant with the password. */
    public void addUser(String userId, String password, String tenantId) {
        passwords.put(userId, new String[] {password, tenantId});
    }

    /** The tenant may then call the path (the request URI of a service call). */
    public void grant(String tenantId, String path) {
        grants.add(tenantId + " " + path);
    }

    /** POST path?…: the stand-in is told what the query names. */
    private void tell(String path, Consumer<Map<String, String>> told) {
        server.createContext(path, ex -> {
            told.accept(query(ex));
            answer(ex, 200, "{}");
        });
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void analyze(HttpExchange ex) throws IOException {
        Map<String, Object> user = caller(ex);
        if (user != null) {
            answer(ex, 200, gson.toJson(user));
        }
    }

    private void permission(HttpExchange ex) throws IOException {
        Map<?, ?> body = body(ex, Map.class);
        if (body != null && grants.contains(body.get("tenantId") + " " + body.get("path"))) {
            answer(ex, 200, "{\"allowed\":true}");
        } else {
            answer(ex, 403, "{\"code\":\"403\",\"message\":\"no service permission\"}");
        }
    }

    private void integration(HttpExchange ex) throws IOException {
        Map<?, ?> body = body(ex, Map.class);
        Object tenantId = body == null ? null : body.get("tenantId");
        for (Map.Entry<String, Map<String, Object>> entry : users.entrySet()) {
            if (entry.getValue().get("tenantId").equals(tenantId)) {
                answer(ex, 200, gson.toJson(Map.of("token", entry.getKey())));
                return;
            }
        }
        answer(ex, 401, "{\"code\":\"401\",\"message\":\"no token for the tenant\"}");
    }

    private void tenants(HttpExchange ex) throws IOException {
        List<?> tenantIds = body(ex, List.class);
        Map<Object, Map<String, Object>> tenants = new LinkedHashMap<>();
        for (Map<String, Object> user : users.values()) {
            if (tenantIds != null && tenantIds.contains(user.get("tenantId"))) {
                tenants.put(user.get("tenantId"), Map.of("id", user.get("tenantId"), "sid", user.get("tenantSid").toString(), "name", user.get("tenantName")));
            }
        }
        answer(ex, 200, gson.toJson(tenants.values()));
    }

    /** The user of the token sent, or null after answering 401. */
    private Map<String, Object> caller(HttpExchange ex) throws IOException {
        ex.getRequestBody().readAllBytes();
        String token = ex.getRequestHeaders().getFirst("digi-middleware-auth-user");
        Map<String, Object> user = token == null ? null : users.get(token);
        if (user == null) {
            answer(ex, 401, "{\"code\":\"401\",\"message\":\"invalid token\"}");
        }
        return user;
    }

    private void app(HttpExchange ex) throws IOException {
        if (caller(ex) != null) {
            String appId = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/api/iam/v2/dev/app/id/".length()), StandardCharsets.UTF_8);
            answer(ex, 200, gson.toJson(Collections.singletonMap("data", apps.get(appId))));
        }
    }

    private void tenantApps(HttpExchange ex) throws IOException {
        Map<String, Object> user = caller(ex);
        if (user != null) {
            List<Map<String, Object>> list = apps.values().stream().filter(app -> app.get("tenantId").equals(user.get("tenantId"))).collect(Collectors.toList());
            answer(ex, 200, gson.toJson(Map.of("data", Map.of("list", list))));
        }
    }

    private void login(HttpExchange ex) throws IOException {
        Map<?, ?> body = body(ex, Map.class);
        String[] password = body == null ? null : passwords.get(String.valueOf(body.get("userId")));
        if (password == null || !password[0].equals(body.get("password"))) {
            answer(ex, 401, "{\"code\":\"401\",\"message\":\"wrong user or password\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        addToken(token, (String) body.get("userId"), password[1]);
        Map<String, Object> signIn = new LinkedHashMap<>(users.get(token));
        signIn.put("token", token);
        answer(ex, 200, gson.toJson(signIn));
    }

    /** The JSON body read as the type (also for the other stand-ins of this package). */
    static <T> T body(HttpExchange ex, Class<T> type) throws IOException {
        return new Gson().fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), type);
    }

    /** The query's parameters, decoded (also for the other stand-ins of this package). */
    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    /** Answers the JSON body with the status (also for the other stand-ins of this package). */
    static void answer(HttpExchange ex, int status, String body) throws IOException {
        answer(ex, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers the bytes with the status and content type. */
    static void answer(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
