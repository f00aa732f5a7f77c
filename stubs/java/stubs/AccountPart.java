package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.InflaterInputStream;

/**
 * STAND-IN part, not the product's code: the account server that Driver/AccountManager talks to,
 * with accounts held in memory while the stand-in runs.
 * POST /account/signup, /account/signin, /account/passwd take the form fields a (account),
 * p (password) and np (new password) and answer the name of the result: OK, ERROR_EXIST (sign-up of
 * a known account), ERROR_NOTEXIST, ERROR_PASSWORD, ERROR_PARAM (a field missing).
 * /account/profile?a=&p= answers "OK\n" and the account's stored profile (JSON, "{}" at first) to a
 * GET, and stores the zlib-deflated JSON body of a POST, answering "OK"; a wrong account or
 * password gets its error name instead.
 */
final class AccountPart implements HttpHandler {
    private static final Map<String, String> passwords = new ConcurrentHashMap<>();
    private static final Map<String, String> profiles = new ConcurrentHashMap<>();

    static void register() {
        StubServer.register("/account/", new AccountPart());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
        byte[] body = null;
        Map<String, String> q;
        if (path.equals("/account/profile")) {
            q = queryOnly(ex);
            if (post) body = StubServer.readAll(ex.getRequestBody());
        } else {
            q = StubServer.query(ex);
        }
        String account = q.get("a"), password = q.get("p");
        String reply;
        if (account == null || account.isEmpty() || password == null || password.isEmpty()) {
            reply = "ERROR_PARAM";
        } else if (path.equals("/account/signup") && post) {
            reply = passwords.putIfAbsent(account, password) == null ? "OK" : "ERROR_EXIST";
        } else if (!passwords.containsKey(account)) {
            reply = "ERROR_NOTEXIST";
        } else if (!passwords.get(account).equals(password)) {
            reply = "ERROR_PASSWORD";
        } else if (path.equals("/account/signin") && post) {
            reply = "OK";
        } else if (path.equals("/account/passwd") && post) {
            String np = q.get("np");
            if (np == null || np.isEmpty()) {
                reply = "ERROR_PARAM";
            } else {
                passwords.put(account, np);
                reply = "OK";
            }
        } else if (path.equals("/account/profile")) {
            if (body != null) {
                profiles.put(account, new String(StubServer.readAll(new InflaterInputStream(new ByteArrayInputStream(body))), StandardCharsets.UTF_8));
                reply = "OK";
            } else {
                reply = "OK\n" + profiles.getOrDefault(account, "{}");
            }
        } else {
            StubServer.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StubServer.sendText(ex, "text/plain; charset=utf-8", reply);
    }

    private static Map<String, String> queryOnly(HttpExchange ex) {
        Map<String, String> map = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                map.put(java.net.URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        java.net.URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
