// Stand-in for the DWSys log service, a host that can't be had here: it takes the log events that
// DwLogAppender POSTs to <endpoint>/restful/service/DWSys/ILogService/post, keeps each JSON body in
// the order received (and prints it when run on its own) and answers 200; other paths get 404.
// Start: java standin.DWSysLogStandIn <port>
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class DWSysLogStandIn implements Closeable {

    public static final String POST_PATH = "/restful/service/DWSys/ILogService/post";

    private final HttpServer server;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final boolean print;

    public DWSysLogStandIn(int port, boolean print) throws IOException {
        this.print = print;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 404;
        if (POST_PATH.equals(exchange.getRequestURI().getPath())) {
            status = 405;
            if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                received.add(body);
                if (print) {
                    System.out.println(body);
                }
                status = 200;
            }
        }
        byte[] answer = (status == 200 ? "{\"success\":true}" : "{\"success\":false}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** The log events received so far, each the JSON body of one POST. */
    public List<String> getReceived() {
        return received;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        DWSysLogStandIn standIn = new DWSysLogStandIn(Integer.parseInt(args[0]), true);
        System.out.println("DWSys log service stand-in on http://127.0.0.1:" + standIn.getPort() + POST_PATH);
    }
}
