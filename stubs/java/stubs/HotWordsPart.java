package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN, not the product's code: the hot-word service the search screen asks for its popular
 * keywords (the setting "UI.HotWordsUrl" points the app here). GET /book/hot-word answers UTF-8
 * JSON {"hotWords":[...]}: the titles of the made-up books in stubs/books, then their authors,
 * each once.
 */
public final class HotWordsPart {
    private HotWordsPart() {
    }

    public static void register() {
        StubServer.register("/book/hot-word", HotWordsPart::hotWords);
    }

    static void hotWords(HttpExchange ex) throws IOException {
        java.util.LinkedHashSet<String> words = new java.util.LinkedHashSet<>();
        for (BookSitePart.Book b : BookSitePart.books().values()) words.add(b.get("Title"));
        for (BookSitePart.Book b : BookSitePart.books().values()) words.add(b.get("Author"));
        StringBuilder json = new StringBuilder("{\"hotWords\":[");
        for (String w : words) {
            if (json.charAt(json.length() - 1) != '[') json.append(',');
            json.append('"').append(w.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        json.append("]}");
        StubServer.send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
