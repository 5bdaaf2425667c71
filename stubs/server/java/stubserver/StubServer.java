// The stubs server, for running and testing the app here: a replacement of the app's backend (Backend: REST under
// /api and avatar images under /media/ on HTTPS 127.0.0.1:443, the chat WebSocket /api/chat/websocket over TLS on
// 127.0.0.1:8000) and a plain stand-in of the WoT API (Wot, the rest of HTTPS 127.0.0.1:443). This file holds the
// HTTP plumbing.
// System properties: stubs.wot (data file, default stubs/wot.json), stubs.keystore (default target/stubs/server.jks,
// password "changeit"). Prints "stubs server ready" once both listen; runs until killed.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    static final class Req {
        String method, path, contentType, cookie, setCookie;
        Map<String, String> query;
        byte[] body;
    }

    static final class Resp {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Resp json(int status, Object value) {
            return new Resp(status, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    static String cookie(String header, String name) {
        if (header == null) return null;
        for (String c : header.split(";")) {
            int i = c.indexOf('=');
            if (i > 0 && c.substring(0, i).trim().equals(name)) return c.substring(i + 1).trim();
        }
        return null;
    }

    private static void serve(HttpExchange ex, Function<Req, Resp> handler) {
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getPath();
            r.query = form(ex.getRequestURI().getRawQuery());
            r.body = ex.getRequestBody().readAllBytes();
            r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            r.cookie = ex.getRequestHeaders().getFirst("Cookie");
            Resp p;
            try {
                p = handler.apply(r);
            } catch (RuntimeException e) {
                e.printStackTrace();
                p = Resp.json(500, Map.of("error", String.valueOf(e)));
            }
            p.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
            ex.getResponseHeaders().set("Content-Type", p.type);
            ex.sendResponseHeaders(p.status, p.body.length == 0 ? -1 : p.body.length);
            if (p.body.length > 0) ex.getResponseBody().write(p.body);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    /** The chat socket: the upgrade request's sessionid cookie names the user; without one it stays open, unheard. */
    static final class Chat extends WebSocketServer {
        final Backend backend;
        final CountDownLatch started = new CountDownLatch(1);

        Chat(Backend backend) {
            super(new InetSocketAddress(ADDRESS, 8000));
            this.backend = backend;
            setReuseAddr(true);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            if (!handshake.getResourceDescriptor().startsWith("/api/chat/websocket")) {
                conn.close(1008, "unknown path");
                return;
            }
            int uid = backend.userOfSession(cookie(handshake.getFieldValue("Cookie"), "sessionid"));
            conn.setAttachment(uid);
            backend.socketOpened(uid, conn);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            Integer uid = conn.getAttachment();
            if (uid != null) backend.socketClosed(uid, conn);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            Integer uid = conn.getAttachment();
            if (uid != null && uid > 0) backend.frame(uid, message);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            ex.printStackTrace();
            if (conn == null) System.exit(1); // the server itself failed, e.g. the port is taken
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    /** Where it listens; stubs/hosts points the app's names here. */
    static final String ADDRESS = System.getProperty("stubs.address", "127.0.0.1");

    public static void main(String[] args) throws Exception {
        Wot wot = new Wot(Path.of(System.getProperty("stubs.wot", "stubs/wot.json")));
        Backend backend = new Backend(wot);

        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance(new File(System.getProperty("stubs.keystore", "target/stubs/server.jks")), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(ADDRESS, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", ex -> serve(ex, wot::handle));
        https.createContext("/api/", ex -> serve(ex, backend::http));
        https.createContext("/media/", ex -> serve(ex, backend::http));
        https.setExecutor(Executors.newCachedThreadPool());

        Chat chat = new Chat(backend);
        chat.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        chat.start();
        https.start();
        chat.started.await();
        System.out.println("stubs server ready");
    }
}
