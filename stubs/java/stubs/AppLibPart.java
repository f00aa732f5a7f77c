package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * STAND-IN part, not the product's code: what the bundled app.* download/HTTP library and
 * functions.task.util need of a server.
 * /applib/range/PATH serves a file of the stand-in (as StubServer finds it) honouring
 * "Range: bytes=N-" (206, or 416 past the end), so downloads can resume.
 * /applib/echo answers "METHOD [gzip] DATA": the query of a GET, the body of a POST (gunzipped,
 * and marked "gzip", when it came gzip-compressed); gzip-compressed itself when the request
 * accepts gzip.
 */
final class AppLibPart implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/applib/echo")) {
            echo(ex);
        } else if (path.startsWith("/applib/range/")) {
            range(ex, path.substring("/applib/range".length()));
        } else {
            StubServer.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void echo(HttpExchange ex) throws IOException {
        byte[] body = StubServer.readAll(ex.getRequestBody());
        boolean gzip = body.length > 1 && body[0] == (byte) 0x1f && body[1] == (byte) 0x8b;
        if (gzip) {
            body = StubServer.readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
        }
        String data = "POST".equals(ex.getRequestMethod()) ? new String(body, StandardCharsets.UTF_8)
                : String.valueOf(ex.getRequestURI().getRawQuery());
        byte[] reply = (ex.getRequestMethod() + (gzip ? " gzip " : " ") + data).getBytes(StandardCharsets.UTF_8);
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(bos)) {
                out.write(reply);
            }
            reply = bos.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        StubServer.send(ex, 200, "text/plain; charset=utf-8", reply);
    }

    private static void range(HttpExchange ex, String path) throws IOException {
        File file = StubServer.findFile(path);
        if (file == null) {
            StubServer.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.matches("bytes=\\d+-")) {
            StubServer.send(ex, 200, "application/octet-stream", data);
            return;
        }
        int from = Integer.parseInt(range.substring(6, range.length() - 1));
        if (from >= data.length) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            StubServer.send(ex, 416, "text/plain", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        StubServer.send(ex, 206, "application/octet-stream", Arrays.copyOfRange(data, from, data.length));
    }
}
