package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN part, not the product's code: the feedback database gateway that ActFeedback sends to
 * (the setting Logic.FeedbackServer points it here).
 * GET /dbgatequery?db=feedback&resultfmt=html&sql=INSERT INTO feedback(...) VALUES (...) keeps the
 * statement's row in memory and answers a small HTML page "1 row inserted"; any other database or
 * statement gets a 400 with an empty body.
 */
final class FeedbackPart implements HttpHandler {
    private static final List<String> rows = new CopyOnWriteArrayList<>();

    static void register() {
        StubServer.register("/dbgatequery", new FeedbackPart());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        String sql = q.getOrDefault("sql", "").trim();
        int values = sql.indexOf(" VALUES ");
        if (!"feedback".equals(q.get("db")) || !sql.startsWith("INSERT INTO feedback(") || values < 0) {
            StubServer.send(ex, 400, "text/html", new byte[0]);
            return;
        }
        rows.add(sql.substring(values + 8));
        StubServer.sendText(ex, "text/html; charset=utf-8", "<html><body>1 row inserted</body></html>");
    }
}
