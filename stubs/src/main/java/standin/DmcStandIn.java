// Stand-in for the DMC document store server, a host that can't be had here: what the DMC client in
// stubs/ (com.drarenor.dap.middleware.dmc.DMC) calls. POST /api/dmc/v2/auth/login signs in the identity
// that it was given ({"username","password"}) with a new token; a wrong one gets 401. Under
// /api/dmc/v2/buckets/{bucket}/files a call with such a token (digi-middleware-auth-user; else 401)
// uploads a file (POST, multipart "file" and "fileInfo": answers the file's info with a new id), answers a
// file's info (GET {id}/info), its bytes (GET {id}) or a share (POST {id}/share: {"url"}, a URL whose GET
// answers the bytes). Files are kept in memory by bucket and id; an unknown id gets 404.
// Start: java standin.DmcStandIn <port> <userName>=<password>  (settings dmcUrl=http://127.0.0.1:<port>, dmcUserName, dmcPwd, dmcBucketName)
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.BodyPart;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.ContentDisposition;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class DmcStandIn implements Closeable {

    private static final String BUCKETS = "/api/dmc/v2/buckets/";
    private static final String SHARES = "/standin/share/";

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final String userName;
    private final String password;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** "<bucket>/<id>" → the file's info and its bytes */
    private final Map<String, Map<String, Object>> infos = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** share id → "<bucket>/<id>" */
    private final Map<String, String> shares = new ConcurrentHashMap<>();

    public DmcStandIn(int port, String userName, String password) throws IOException {
        this.userName = userName;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/dmc/v2/auth/login", this::login);
        server.createContext(BUCKETS, this::files);
        server.createContext(SHARES, ex -> {
            String file = shares.get(ex.getRequestURI().getPath().substring(SHARES.length()));
            download(ex, file == null ? null : files.get(file));
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        String[] identity = args[1].split("=", 2);
        DmcStandIn standIn = new DmcStandIn(Integer.parseInt(args[0]), identity[0], identity[1]);
        System.out.println("DMC stand-in at " + standIn.getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void login(HttpExchange ex) throws IOException {
        Map<?, ?> identity = IamStandIn.body(ex, Map.class);
        if (identity == null || !userName.equals(identity.get("username")) || !password.equals(identity.get("password"))) {
            IamStandIn.answer(ex, 401, "{\"code\":\"401\",\"message\":\"wrong user name or password\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        IamStandIn.answer(ex, 200, gson.toJson(Map.of("token", token)));
    }

    /** {bucket}/files[/{id}[/info|/share]] */
    private void files(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().substring(BUCKETS.length()).split("/");
        String file = path.length > 2 ? path[0] + "/" + path[2] : "";
        if (!tokens.contains(String.valueOf(ex.getRequestHeaders().getFirst("digi-middleware-auth-user")))) {
            IamStandIn.answer(ex, 401, "{\"code\":\"401\",\"message\":\"not signed in\"}");
        } else if (path.length == 2 && "POST".equals(ex.getRequestMethod())) {
            upload(ex, path[0]);
        } else if (!files.containsKey(file)) {
            download(ex, null);
        } else if (path.length == 3) {
            download(ex, files.get(file));
        } else if ("info".equals(path[3])) {
            IamStandIn.answer(ex, 200, gson.toJson(infos.get(file)));
        } else if ("share".equals(path[3])) {
            String share = UUID.randomUUID().toString();
            shares.put(share, file);
            IamStandIn.answer(ex, 200, gson.toJson(Map.of("url", getUrl() + SHARES + share)));
        } else {
            download(ex, null);
        }
    }

    @SuppressWarnings("unchecked")
    private void upload(HttpExchange ex, String bucket) throws IOException {
        Map<String, Object> info = null;
        byte[] bytes = null;
        try {
            MimeMultipart parts = new MimeMultipart(new ByteArrayDataSource(ex.getRequestBody(), ex.getRequestHeaders().getFirst("Content-Type")));
            for (int i = 0; i < parts.getCount(); i++) {
                BodyPart part = parts.getBodyPart(i);
                String name = new ContentDisposition(part.getHeader("Content-Disposition")[0]).getParameter("name");
                byte[] content = part.getInputStream().readAllBytes();
                if ("file".equals(name)) {
                    bytes = content;
                } else if ("fileInfo".equals(name)) {
                    info = gson.fromJson(new String(content, StandardCharsets.UTF_8), Map.class);
                }
            }
        } catch (MessagingException e) {
            info = null;
        }
        if (info == null || bytes == null) {
            IamStandIn.answer(ex, 400, "{\"code\":\"400\",\"message\":\"multipart file and fileInfo are required\"}");
            return;
        }
        String id = UUID.randomUUID().toString();
        info.put("id", id);
        infos.put(bucket + "/" + id, info);
        files.put(bucket + "/" + id, bytes);
        IamStandIn.answer(ex, 200, gson.toJson(info));
    }

    private static void download(HttpExchange ex, byte[] bytes) throws IOException {
        if (bytes == null) {
            IamStandIn.answer(ex, 404, "{\"code\":\"404\",\"message\":\"no such file\"}");
        } else {
            IamStandIn.answer(ex, 200, "application/octet-stream", bytes);
        }
    }
}
