// Stand-in for the hosts that the EAI code calls and that can't be had here: the EAI/CROSS
// integration server (/CROSS/RESTful and its callback, regSrv, getProdList, getProd), the LMC event
// log service (/api/lmc/v1/eventlog/...) and the k8s proxy (/restful/service/...). It answers from
// what it is sent: a call is checked (digi-key), then passed to the host routed for the target
// product, or else answered with the call's own parameters; callbacks go back to the caller's host
// when it is routed, with the digi-callback-<name> headers that the caller gave on the call of that
// digi-reqid, each also as <name> (the caller's token among them). It can be told to answer an error
// status a number of times.
// GET /standin/calls, /standin/callbacks and /standin/eventlogs list what it received.
// Start: java standin.EaiCrossStandIn <port> [prod=http://host:port ...] [k8s=http://host:port]
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class EaiCrossStandIn implements Closeable {

    /** A request as the stand-in received it: header names in lower case. */
    public record Exchange(String uri, Map<String, String> headers, String body) {
    }

    private static final Set<String> NOT_FORWARDED = Set.of("host", "content-length", "connection", "expect",
            "upgrade", "transfer-encoding");

    private final Gson gson = new Gson();
    private final HttpClient client = HttpClient.newHttpClient();
    private final HttpServer server;
    private final Map<String, String> routes = new ConcurrentHashMap<>();
    /** Each passed call by the digi-reqid given to it. */
    private final Map<String, Exchange> callers = new ConcurrentHashMap<>();
    private final Map<String, Object> registrations = new ConcurrentHashMap<>();
    private final List<Exchange> callbacks = new CopyOnWriteArrayList<>();
    private final List<Exchange> eventLogs = new CopyOnWriteArrayList<>();
    private final List<Exchange> calls = new CopyOnWriteArrayList<>();
    private final AtomicInteger failTimes = new AtomicInteger();
    private volatile int failStatus;
    private volatile String k8sTarget;

    public EaiCrossStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/CROSS/RESTful", this::handle);
        server.createContext("/api/lmc/v1/eventlog/", ex -> {
            eventLogs.add(read(ex));
            answer(ex, 200, Map.of(), "{\"code\":\"0\"}");
        });
        server.createContext("/restful/service/", this::proxy);
        server.createContext("/standin/", this::control);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        EaiCrossStandIn standIn = new EaiCrossStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            if ("k8s".equals(pair[0])) {
                standIn.setK8sTarget(pair[1]);
            } else {
                standIn.route(pair[0], pair[1]);
            }
        }
        System.out.println("EAI/CROSS, LMC and k8s proxy stand-in at " + standIn.getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Calls for the product go to its host at baseUrl + "/eai", callbacks to its "/eai/callback". */
    public void route(String prod, String baseUrl) {
        routes.put(prod, baseUrl);
    }

    public void setK8sTarget(String baseUrl) {
        this.k8sTarget = baseUrl;
    }

    /** The next calls to /CROSS/RESTful answer this status, without being passed on. */
    public void failNext(int status, int times) {
        failStatus = status;
        failTimes.set(times);
    }

    /** Calls that reached /CROSS/RESTful. */
    public List<Exchange> getCalls() {
        return calls;
    }

    public List<Exchange> getCallbacks() {
        return callbacks;
    }

    public List<Exchange> getEventLogs() {
        return eventLogs;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Exchange request = read(ex);
            switch (path) {
                case "/CROSS/RESTful" -> call(ex, request);
                case "/CROSS/RESTful/callback" -> callback(ex, request);
                case "/CROSS/RESTful/regSrv" -> {
                    Map<?, ?> body = gson.fromJson(request.body(), Map.class);
                    registrations.put(String.valueOf(((Map<?, ?>) body.get("host")).get("prod")), body);
                    answer(ex, 200, Map.of(), stdData("0", "registered", body.get("service")));
                }
                case "/CROSS/RESTful/getProdList" ->
                        answer(ex, 200, Map.of(), stdData("0", "", Map.of("prod_list", registrations.keySet())));
                case "/CROSS/RESTful/getProd" ->
                        answer(ex, 200, Map.of(), stdData("0", "", Map.of("prod", registrations.values())));
                default -> answer(ex, 404, Map.of(), stdData("-1", "no such path " + path, Map.of()));
            }
        } catch (RuntimeException e) {
            answer(ex, 400, Map.of(), stdData("-1", String.valueOf(e), Map.of()));
        }
    }

    private void call(HttpExchange ex, Exchange request) throws IOException {
        calls.add(request);
        if (failTimes.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            answer(ex, failStatus, Map.of(), "{\"message\":\"stand-in told to answer " + failStatus + "\"}");
            return;
        }
        String host = request.headers().get("digi-host");
        String service = request.headers().get("digi-service");
        if (host == null || service == null || !md5(host + service).equals(request.headers().get("digi-key"))) {
            answer(ex, 400, Map.of(), stdData("-1", "digi-host, digi-service and their digi-key do not match",
                    Map.of()));
            return;
        }
        Map<?, ?> target = gson.fromJson(service, Map.class);
        String reqid = UUID.randomUUID().toString();
        callers.put(reqid, request);
        String route = routes.get(String.valueOf(target.get("prod")));
        if (route != null) {
            forward(ex, route + "/eai", request, reqid);
            return;
        }
        Map<?, ?> body = request.body().isEmpty() ? Map.of() : gson.fromJson(request.body(), Map.class);
        Object parameter = body.get("std_data") instanceof Map<?, ?> stdData ? stdData.get("parameter") : body;
        answer(ex, 200, Map.of("digi-reqid", reqid, "digi-srvcode", "000"), stdData("0",
                target.get("prod") + "." + target.get("name") + " " + request.headers().get("digi-type"), parameter));
    }

    private void callback(HttpExchange ex, Exchange request) throws IOException {
        callbacks.add(request);
        Exchange call = callers.get(String.valueOf(request.headers().get("digi-reqid")));
        String route = call == null ? null : routes.get(String.valueOf(gson.fromJson(call.headers().get("digi-host"), Map.class).get("prod")));
        if (route != null) {
            Map<String, String> headers = new LinkedHashMap<>(request.headers());
            call.headers().forEach((name, value) -> {
                if (name.startsWith("digi-callback-")) {
                    headers.put(name, value);
                }
            });
            Map.copyOf(headers).forEach((name, value) -> {
                if (name.startsWith("digi-callback-")) {
                    headers.putIfAbsent(name.substring("digi-callback-".length()), value);
                }
            });
            forward(ex, route + "/eai/callback", new Exchange(request.uri(), headers, request.body()), null);
        } else {
            answer(ex, 200, Map.of(), stdData("0", "callback received", Map.of()));
        }
    }

    private void proxy(HttpExchange ex) throws IOException {
        Exchange request = read(ex);
        if (k8sTarget == null) {
            answer(ex, 502, Map.of(), "{\"message\":\"no service host set for the proxy\"}");
            return;
        }
        forward(ex, k8sTarget + ex.getRequestURI(), request, null);
    }

    private void control(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        List<Exchange> kept = Map.of("/standin/calls", calls, "/standin/callbacks", callbacks, "/standin/eventlogs", eventLogs)
                .get(ex.getRequestURI().getPath());
        if (kept != null) {
            answer(ex, 200, Map.of(), gson.toJson(kept));
            return;
        }
        switch (ex.getRequestURI().getPath()) {
            case "/standin/fail" -> failNext(Integer.parseInt(query.get("status")), Integer.parseInt(query.get("times")));
            case "/standin/route" -> route(query.get("prod"), query.get("url"));
            case "/standin/k8s" -> setK8sTarget(query.get("url"));
            default -> {
                answer(ex, 404, Map.of(), "{}");
                return;
            }
        }
        answer(ex, 200, Map.of(), gson.toJson(query));
    }

    private void forward(HttpExchange ex, String url, Exchange request, String reqid) throws IOException {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                .POST(HttpRequest.BodyPublishers.ofString(request.body(), StandardCharsets.UTF_8));
        request.headers().forEach((name, value) -> {
            if (!NOT_FORWARDED.contains(name) && !name.equals("digi-reqid")) {
                builder.header(name, value);
            }
        });
        String forwardedReqid = reqid != null ? reqid : request.headers().get("digi-reqid");
        if (forwardedReqid != null) {
            builder.header("digi-reqid", forwardedReqid);
        }
        try {
            HttpResponse<String> response = client.send(builder.build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            Map<String, String> headers = new LinkedHashMap<>();
            response.headers().map().forEach((name, values) -> {
                if (name.toLowerCase().startsWith("digi-")) {
                    headers.put(name.toLowerCase(), values.get(0));
                }
            });
            if (forwardedReqid != null) {
                headers.putIfAbsent("digi-reqid", forwardedReqid);
            }
            answer(ex, response.statusCode(), headers, response.body());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            answer(ex, 504, Map.of(), "{\"message\":\"interrupted\"}");
        } catch (IOException e) {
            answer(ex, 502, Map.of(), "{\"message\":\"" + url + " can't be reached\"}");
        }
    }

    private Exchange read(HttpExchange ex) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        ex.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
        return new Exchange(ex.getRequestURI().toString(), headers, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private String stdData(String code, String description, Object parameter) {
        Map<String, Object> execution = new LinkedHashMap<>();
        execution.put("code", code);
        execution.put("sql_code", "0");
        execution.put("description", description);
        Map<String, Object> stdData = new LinkedHashMap<>();
        stdData.put("execution", execution);
        stdData.put("parameter", parameter);
        return gson.toJson(Map.of("std_data", stdData));
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange ex, int status, Map<String, String> headers, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        headers.forEach((name, value) -> ex.getResponseHeaders().set(name, value));
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
