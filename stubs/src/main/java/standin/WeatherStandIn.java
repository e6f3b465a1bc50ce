// Stand-in for the weather information API that the dashboard's DefaultWeatherProvider calls (a host
// that can't be had here): GET /weather?city=<name> answers the report put for that city as JSON, or
// 404 {"message": "..."} for a city it has none of. Reports are put by call or by
// PUT /standin/weather?city=<name> with the report's JSON as body.
// Start: java standin.WeatherStandIn <port>  (module setting dashBoardWeatherBaseUrl=http://127.0.0.1:<port>/weather?city=)
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class WeatherStandIn implements Closeable {

    private final HttpServer server;
    /** city → its report (JSON) */
    private final Map<String, String> reports = new ConcurrentHashMap<>();

    public WeatherStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/weather", ex -> {
            String city = city(ex);
            String report = city == null ? null : reports.get(city);
            answer(ex, report == null ? 404 : 200, report == null ? "{\"message\":\"no weather for " + city + "\"}" : report);
        });
        server.createContext("/standin/weather", ex -> {
            put(city(ex), new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(ex, 200, "{}");
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        WeatherStandIn standIn = new WeatherStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Weather API stand-in at " + standIn.getUrl() + "/weather?city=");
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void put(String city, String reportJson) {
        reports.put(city, reportJson);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static String city(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if ("city".equals(kv[0]) && kv.length > 1) {
                    return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
