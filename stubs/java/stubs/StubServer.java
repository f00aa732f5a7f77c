package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * STAND-IN, not the product's code: the one small HTTP server on 127.0.0.1 that answers what the app
 * and its bundled SDKs ask of outside servers. Settings (the app's config, the SDKs' manifest
 * meta-data) point them here; no fixed host or IP that the code names is ever called.
 * It serves the files under src/main/assets and stubs/files, each also as "NAME.md5" (the 16 raw
 * bytes of its MD5), and the handlers that the parts below register by path prefix.
 * Started by the README's start command and by the tests that need it; the port is the system
 * property stub.port (default 18090).
 */
public final class StubServer {
    public static final int PORT = Integer.getInteger("stub.port", 18090);
    public static final String BASE = "http://127.0.0.1:" + PORT + "/";
    private static HttpServer server;
    private static final Map<String, HttpHandler> handlers = new LinkedHashMap<>();

    private StubServer() {
    }

    /** Starts the server once; later calls only return its base URL. */
    public static synchronized String start() throws IOException {
        // Robolectric loads this class once per sandbox; the first copy's server serves them all.
        if (server == null && System.getProperty("stub.server.started") == null) {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            registerParts();
            s.createContext("/", StubServer::dispatch);
            s.start();
            server = s;
            System.setProperty("stub.server.started", BASE);
        }
        return BASE;
    }

    /** The parts of the stand-in, one line each. */
    private static void registerParts() {
        register("/applib/", new AppLibPart());
        BookSitePart.register();
        HoclibPart.register();
        AccountPart.register(); FeedbackPart.register();
        HotWordsPart.register();
        SmAdPart.register();
    }

    /** Adds the handler for every path that begins with prefix (longest prefix wins). */
    public static synchronized void register(String prefix, HttpHandler handler) {
        handlers.put(prefix, handler);
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            HttpHandler best = null;
            int bestLength = -1;
            synchronized (StubServer.class) {
                for (Map.Entry<String, HttpHandler> e : handlers.entrySet()) {
                    if (path.startsWith(e.getKey()) && e.getKey().length() > bestLength) {
                        best = e.getValue();
                        bestLength = e.getKey().length();
                    }
                }
            }
            if (best != null) {
                best.handle(ex);
            } else {
                serveFile(ex, path);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void serveFile(HttpExchange ex, String path) throws Exception {
        boolean md5 = path.endsWith(".md5");
        File file = findFile(md5 ? path.substring(0, path.length() - 4) : path);
        if (md5 && file == null) file = findFile(path);
        else if (md5) {
            send(ex, 200, "application/octet-stream", MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())));
            return;
        }
        if (file == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".json") ? "application/json" : name.endsWith(".html") ? "text/html; charset=utf-8"
                : name.endsWith(".png") ? "image/png" : name.endsWith(".txt") ? "text/plain; charset=utf-8" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file.toPath()));
    }

    /** The file for a request path, from stubs/files or src/main/assets, or null. */
    public static File findFile(String path) {
        String rel = URLDecoder.decode(path, StandardCharsets.UTF_8).replaceFirst("^/+", "");
        if (rel.contains("..") || rel.isEmpty()) return null;
        for (String dir : new String[]{"stubs/files", "src/main/assets"}) {
            File f = new File(dir, rel);
            if (f.isFile()) return f;
        }
        return null;
    }

    public static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            q = q == null || q.isEmpty() ? body : q + "&" + body;
        }
        if (q == null) return map;
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void sendText(HttpExchange ex, String type, String body) throws IOException {
        send(ex, 200, type, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the server alone until killed: java -cp target/classes stubs.StubServer */
    public static void main(String[] args) throws Exception {
        System.out.println("stub server on " + start());
        Thread.currentThread().join();
    }
}
