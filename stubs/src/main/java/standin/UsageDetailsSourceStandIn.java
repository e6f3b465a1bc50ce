// Stand-in for a usage-details source of the statistics center (a platform service such as the data
// center that the collector pulls an indicator's details from), a host that can't be had here. It
// answers the collector's POST (DataCenterIndicatorUtils.createPostStandardRequest: JSON
// indicatorId, startTime and endTime as UTC ISO-8601 with the end one second past, pageNumber,
// pageSize) with one page, {code, msg, data: {currentPage, pageSize, rowCount, pageCount, data}}, of
// the rows put into it for that indicator whose time column (local "yyyy-MM-dd HH:mm:ss") is in
// [startTime, endTime). Rows are put by call or by POST /standin/rows?indicatorId= (a JSON array).
// Start: java standin.UsageDetailsSourceStandIn <port> <timeColumn>
package standin;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class UsageDetailsSourceStandIn implements Closeable {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private final Gson gson = new Gson();
    private final HttpServer server;
    private final String timeColumn;
    private final Map<String, List<Map<String, Object>>> rows = new ConcurrentHashMap<>();

    public UsageDetailsSourceStandIn(int port, String timeColumn) throws IOException {
        this.timeColumn = timeColumn;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/standin/rows", ex -> {
            String indicatorId = ex.getRequestURI().getQuery().replaceFirst("^indicatorId=", "");
            List<Map<String, Object>> added = gson.fromJson(read(ex), new TypeToken<List<Map<String, Object>>>() {}.getType());
            added.forEach(row -> add(indicatorId, row));
            IamStandIn.answer(ex, 200, "{}");
        });
        server.createContext("/", this::page);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        UsageDetailsSourceStandIn standIn = new UsageDetailsSourceStandIn(Integer.parseInt(args[0]), args[1]);
        System.out.println("Usage details source stand-in at " + standIn.getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void add(String indicatorId, Map<String, Object> row) {
        rows.computeIfAbsent(indicatorId, id -> new CopyOnWriteArrayList<>()).add(row);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void page(HttpExchange ex) throws IOException {
        Map<String, Object> query = gson.fromJson(read(ex), new TypeToken<Map<String, Object>>() {}.getType());
        Instant start = Instant.parse((String) query.get("startTime"));
        Instant end = Instant.parse((String) query.get("endTime"));
        List<Map<String, Object>> found = rows.getOrDefault((String) query.get("indicatorId"), new ArrayList<>()).stream()
                .filter(row -> {
                    Instant time = LocalDateTime.parse((String) row.get(timeColumn), TIME).atZone(ZoneId.systemDefault()).toInstant();
                    return !time.isBefore(start) && time.isBefore(end);
                }).collect(Collectors.toList());
        int pageNumber = ((Number) query.get("pageNumber")).intValue();
        int pageSize = ((Number) query.get("pageSize")).intValue();
        int from = Math.min((pageNumber - 1) * pageSize, found.size());
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("currentPage", pageNumber);
        page.put("pageSize", pageSize);
        page.put("rowCount", found.size());
        page.put("pageCount", (found.size() + pageSize - 1) / pageSize);
        page.put("data", found.subList(from, Math.min(from + pageSize, found.size())));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", "0");
        answer.put("msg", "success");
        answer.put("data", page);
        IamStandIn.answer(ex, 200, gson.toJson(answer));
    }

    private static String read(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }
}
