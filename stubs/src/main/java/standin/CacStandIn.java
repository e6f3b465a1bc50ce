// Stand-in for CAC, the cloud authorization center (the platform's purchase and authorization service),
// a host that can't be had here. POST /api/cac/v1/stat/by/product answers the tenant counts per goods
// code that it was told for the months asked (monthStart to monthEnd, yyyy-MM), one page of them
// (pageNum, pageSize): {"data":{"list":[{"goodsCode","tenantCount","registerCount","total","authTotal"}]}}.
// It is told them at start, by count, or by POST /standin/count?month=&goodsCode=&tenantCount=&registerCount=&total=&authTotal=.
// GET /api/cac/v4/authorizations/tenants/{tenantId}/users/{userId}/goods/{goodsCode}, the purchase check,
// answers {"isSuccess":false} for every tenant, user and goods code: only a test's own call of grant
// makes it answer true for one; no argument, setting or call over HTTP grants.
// Start: java standin.CacStandIn <port> [<yyyy-MM>:<goodsCode>=<tenantCount>,<registerCount>,<total>,<authTotal> ...]
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class CacStandIn implements Closeable {

    private static final Pattern AUTHORIZATION = Pattern.compile("/api/cac/v4/authorizations/tenants/([^/]*)/users/([^/]*)/goods/([^/]*)");

    private final Gson gson = new Gson();
    private final HttpServer server;
    /** The counts told, by "<yyyy-MM> <goodsCode>". */
    private final Map<String, Map<String, Object>> counts = new ConcurrentHashMap<>();
    private final Set<String> grants = ConcurrentHashMap.newKeySet();

    public CacStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/cac/v1/stat/by/product", this::statByProduct);
        server.createContext("/api/cac/v4/authorizations/", this::authorization);
        server.createContext("/standin/count", ex -> {
            Map<String, String> query = IamStandIn.query(ex);
            count(query.get("month"), query.get("goodsCode"), Long.parseLong(query.get("tenantCount")), Long.parseLong(query.get("registerCount")),
                    Long.parseLong(query.get("total")), Long.parseLong(query.get("authTotal")));
            IamStandIn.answer(ex, 200, "{}");
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        CacStandIn standIn = new CacStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        for (int i = 1; i < args.length; i++) {
            String[] goods = args[i].split("=", 2);
            String[] monthAndCode = goods[0].split(":", 2);
            String[] number = goods[1].split(",");
            standIn.count(monthAndCode[0], monthAndCode[1], Long.parseLong(number[0]), Long.parseLong(number[1]),
                    Long.parseLong(number[2]), Long.parseLong(number[3]));
        }
        System.out.println("CAC stand-in at " + standIn.getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The month's (yyyy-MM) counts of the goods code are then answered, in place of any told before. */
    public void count(String month, String goodsCode, long tenantCount, long registerCount, long total, long authTotal) {
        Map<String, Object> count = new LinkedHashMap<>();
        count.put("goodsCode", goodsCode);
        count.put("tenantCount", tenantCount);
        count.put("registerCount", registerCount);
        count.put("total", total);
        count.put("authTotal", authTotal);
        counts.put(month + " " + goodsCode, count);
    }

    /** The user of the tenant has then bought the goods code: the purchase check answers true. */
    public void grant(String tenantId, String userId, String goodsCode) {
        grants.add(tenantId + " " + userId + " " + goodsCode);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void statByProduct(HttpExchange ex) throws IOException {
        Map<?, ?> body = IamStandIn.body(ex, Map.class);
        if (body == null || !(body.get("monthStart") instanceof String) || !(body.get("monthEnd") instanceof String)) {
            IamStandIn.answer(ex, 400, "{\"code\":\"400\",\"message\":\"monthStart and monthEnd (yyyy-MM) are required\"}");
            return;
        }
        String start = (String) body.get("monthStart");
        String end = (String) body.get("monthEnd");
        List<Object> list = counts.entrySet().stream().filter(e -> {
            String month = e.getKey().substring(0, e.getKey().indexOf(' '));
            return month.compareTo(start) >= 0 && month.compareTo(end) <= 0;
        }).map(Map.Entry::getValue).collect(Collectors.toList());
        int pageSize = number(body, "pageSize", list.size());
        int from = Math.min(list.size(), Math.max(0, number(body, "pageNum", 1) - 1) * pageSize);
        IamStandIn.answer(ex, 200, gson.toJson(Map.of("data", Map.of("list", list.subList(from, Math.min(list.size(), from + pageSize))))));
    }

    private static int number(Map<?, ?> body, String name, int otherwise) {
        return body.get(name) instanceof Number ? ((Number) body.get(name)).intValue() : otherwise;
    }

    private void authorization(HttpExchange ex) throws IOException {
        Matcher path = AUTHORIZATION.matcher(ex.getRequestURI().getRawPath());
        if (!path.matches()) {
            IamStandIn.answer(ex, 404, "{\"code\":\"404\",\"message\":\"no such authorization path\"}");
            return;
        }
        String bought = URLDecoder.decode(path.group(1), StandardCharsets.UTF_8) + " " + URLDecoder.decode(path.group(2), StandardCharsets.UTF_8)
                + " " + URLDecoder.decode(path.group(3), StandardCharsets.UTF_8);
        IamStandIn.answer(ex, 200, "{\"isSuccess\":" + grants.contains(bought) + "}");
    }
}
