// Stand-in for the EMC message center, a host that can't be had here: the mail endpoint that the
// statistics center's EMCMailManager calls (POST /api/emc/v1/message/email with eventId, contacts
// and message.data). It keeps each mail with the app token it came with and answers 200; a mail
// without eventId is refused with 400. GET /standin/mails lists the kept mails.
// Start: java standin.EmcStandIn <port>
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class EmcStandIn implements Closeable {

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final List<Map<String, Object>> mails = new CopyOnWriteArrayList<>();

    public EmcStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/emc/v1/message/email", this::email);
        server.createContext("/standin/mails", ex -> IamStandIn.answer(ex, 200, gson.toJson(mails)));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        EmcStandIn standIn = new EmcStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("EMC stand-in at " + standIn.getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The mails sent so far (eventId, contacts, message, appToken), oldest first.
     */
    public List<Map<String, Object>> getMails() {
        return new ArrayList<>(mails);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private void email(HttpExchange ex) throws IOException {
        Map<String, Object> mail = IamStandIn.body(ex, Map.class);
        if (mail == null || mail.get("eventId") == null) {
            IamStandIn.answer(ex, 400, "{\"code\":\"400\",\"message\":\"eventId is required\"}");
            return;
        }
        mail.put("appToken", ex.getRequestHeaders().getFirst("digi-middleware-auth-app"));
        mails.add(mail);
        IamStandIn.answer(ex, 200, gson.toJson(Map.of("code", "200", "message", "ok", "data", Map.of("id", mails.size()))));
    }
}
