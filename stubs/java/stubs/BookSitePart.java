package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * STAND-IN, not the product's code: the book website that the Java engine's book-source rules
 * (src/main/assets/booksources.json) point at, rendered from the made-up books in stubs/books.
 * Two sites, each with its own HTML shape:
 * - /site-a/ (UTF-8 in the Content-Type): search?q=KEY, book/ID (info with a link to the
 *   contents), book/ID/toc, book/ID/N (chapter N, from 1), book/ID/cover.png (a plain cover of one
 *   colour picked from the title, which the engine stand-in fetches for negcover); every book.
 * - /site-b/ (GBK, declared only in a meta tag): s?keyword=KEY&page=P, info.html?id=ID&p=P (info
 *   with the contents on it, two chapters a page, "next" link), read.html?id=ID&c=N&p=P (one line a
 *   page, "next" link); only books that list a source ending in "-b", without their first chapter.
 * A search matches the keyword against title and author, ignoring case. Unknown paths answer 404.
 */
public final class BookSitePart {
    private static final Charset GBK = Charset.forName("GBK");

    private BookSitePart() {
    }

    public static void register() {
        StubServer.register("/site-a/", BookSitePart::siteA);
        StubServer.register("/site-b/", BookSitePart::siteB);
    }

    static final class Book {
        String id;
        Map<String, String> header = new LinkedHashMap<>();
        List<String> chapterNames = new ArrayList<>();
        List<List<String>> chapterLines = new ArrayList<>();

        String get(String key) {
            return header.getOrDefault(key, "");
        }

        boolean onSiteB() {
            for (String s : get("Sources").split(",")) {
                if (s.trim().endsWith("-b")) return true;
            }
            return false;
        }
    }

    static Map<String, Book> books() throws IOException {
        Map<String, Book> map = new LinkedHashMap<>();
        File[] files = new File("stubs/books").listFiles((d, n) -> n.endsWith(".txt") && !n.equals("README.txt"));
        if (files == null) return map;
        java.util.Arrays.sort(files);
        for (File f : files) {
            Book b = new Book();
            b.id = f.getName().substring(0, f.getName().length() - 4);
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith("## ")) {
                    b.chapterNames.add(line.substring(3).trim());
                    b.chapterLines.add(new ArrayList<>());
                } else if (!b.chapterLines.isEmpty()) {
                    if (!line.trim().isEmpty()) b.chapterLines.get(b.chapterLines.size() - 1).add(line.trim());
                } else if (line.contains(":")) {
                    int i = line.indexOf(':');
                    b.header.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
                }
            }
            map.put(b.id, b);
        }
        return map;
    }

    static boolean matches(Book b, String key) {
        String k = key.trim().toLowerCase(Locale.ROOT);
        return !k.isEmpty() && (b.get("Title").toLowerCase(Locale.ROOT).contains(k) || b.get("Author").toLowerCase(Locale.ROOT).contains(k));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void notFound(HttpExchange ex) throws IOException {
        StubServer.send(ex, 404, "text/html; charset=utf-8", "<html><body>not found</body></html>".getBytes(StandardCharsets.UTF_8));
    }

    // ---- site A: UTF-8, path-style URLs

    static void siteA(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().substring("/site-a/".length()).split("/");
        Map<String, Book> books = books();
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><title>Site A</title></head><body>");
        if (p.length == 1 && p[0].equals("search")) {
            // A test may hold the search back (ms, system property stub.siteA.searchDelayMs) so that site B answers first.
            java.util.concurrent.locks.LockSupport.parkNanos(Long.getLong("stub.siteA.searchDelayMs", 0) * 1000000L);
            String key = StubServer.query(ex).getOrDefault("q", "");
            h.append("<ul class=\"results\">");
            for (Book b : books.values()) {
                if (!matches(b, key)) continue;
                String kind = b.get("Tags").split(",")[0];
                h.append("<li><a class=\"title\" href=\"/site-a/book/").append(b.id).append("\">").append(esc(b.get("Title")))
                        .append("</a> <span class=\"author\">").append(esc(b.get("Author")))
                        .append("</span> <span class=\"kind\">").append(esc(kind))
                        .append("</span><p class=\"intro\">").append(esc(b.get("Intro"))).append("</p></li>");
            }
            h.append("</ul>");
        } else if (p.length >= 2 && p[0].equals("book") && books.containsKey(p[1])) {
            Book b = books.get(p[1]);
            if (p.length == 2) {
                h.append("<div class=\"info\"><h1>").append(esc(b.get("Title"))).append("</h1><p>by <span class=\"author\">")
                        .append(esc(b.get("Author"))).append("</span></p><div class=\"intro\">").append(esc(b.get("Intro")))
                        .append("</div><a class=\"toc\" href=\"/site-a/book/").append(b.id).append("/toc\">Contents</a></div>");
            } else if (p.length == 3 && p[2].equals("toc")) {
                h.append("<h1>").append(esc(b.get("Title"))).append("</h1><ul class=\"chapters\">");
                for (int i = 0; i < b.chapterNames.size(); i++) {
                    h.append("<li><a href=\"").append(i + 1).append("\">").append(esc(b.chapterNames.get(i))).append("</a></li>");
                }
                h.append("</ul>");
            } else if (p.length == 3 && p[2].equals("cover.png")) {
                java.util.zip.CRC32 crc = new java.util.zip.CRC32();
                crc.update(b.get("Title").getBytes(StandardCharsets.UTF_8));
                long c = crc.getValue();
                java.awt.image.BufferedImage cover = new java.awt.image.BufferedImage(90, 120, java.awt.image.BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < 120; y++) {
                    for (int x = 0; x < 90; x++) cover.setRGB(x, y, (int) ((64 + (c & 0x7F)) << 16 | (64 + (c >> 8 & 0x7F)) << 8 | (64 + (c >> 16 & 0x7F))));
                }
                java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
                javax.imageio.ImageIO.write(cover, "png", png);
                StubServer.send(ex, 200, "image/png", png.toByteArray());
                return;
            } else if (p.length == 3 && p[2].matches("\\d+") && Integer.parseInt(p[2]) >= 1 && Integer.parseInt(p[2]) <= b.chapterNames.size()) {
                int n = Integer.parseInt(p[2]) - 1;
                h.append("<h2>").append(esc(b.chapterNames.get(n))).append("</h2><div id=\"content\">");
                for (String line : b.chapterLines.get(n)) h.append("<p>").append(esc(line)).append("</p>");
                h.append("</div>");
            } else {
                notFound(ex);
                return;
            }
        } else {
            notFound(ex);
            return;
        }
        h.append("</body></html>");
        StubServer.sendText(ex, "text/html; charset=utf-8", h.toString());
    }

    // ---- site B: GBK declared in the page only, query-style URLs, paged

    static Map<String, String> gbkQuery(HttpExchange ex) {
        Map<String, String> map = new LinkedHashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return map;
        for (String pair : q.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), GBK));
        }
        return map;
    }

    static int intParam(Map<String, String> q, String key, int def) {
        String v = q.get(key);
        return v != null && v.matches("\\d{1,6}") ? Integer.parseInt(v) : def;
    }

    static void siteB(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/site-b/".length());
        Map<String, String> q = gbkQuery(ex);
        Map<String, Book> books = new LinkedHashMap<>();
        for (Book b : books().values()) if (b.onSiteB()) books.put(b.id, b);
        Book b = books.get(q.getOrDefault("id", ""));
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"gbk\"><title>Site B</title></head><body>");
        if (path.equals("s")) {
            h.append("<table id=\"list\"><tr><th>Book</th><th>Writer</th><th>Genre</th></tr>");
            if (intParam(q, "page", 1) == 1) {
                for (Book m : books.values()) {
                    if (!matches(m, q.getOrDefault("keyword", ""))) continue;
                    h.append("<tr class=\"book\"><td class=\"n\"><a href=\"info.html?id=").append(m.id).append("\">").append(esc(m.get("Title")))
                            .append("</a></td><td class=\"a\">").append(esc(m.get("Author"))).append("</td><td class=\"k\">")
                            .append(esc(m.get("Tags").split(",")[0])).append("</td></tr>");
                }
            }
            h.append("</table>");
        } else if (path.equals("info.html") && b != null) {
            int page = intParam(q, "p", 1);
            int total = b.chapterNames.size() - 1;
            h.append("<div class=\"book\"><h2>").append(esc(b.get("Title"))).append("</h2>Writer: <em>").append(esc(b.get("Author")))
                    .append("</em><blockquote>").append(esc(b.get("Intro"))).append("</blockquote></div><dl class=\"toc\"><dt>Contents</dt>");
            for (int c = 2 * page - 1; c <= Math.min(2 * page, total); c++) {
                h.append("<dd><a href=\"read.html?id=").append(b.id).append("&amp;c=").append(c).append("\">")
                        .append(esc(b.chapterNames.get(c))).append("</a></dd>");
            }
            h.append("</dl>");
            if (2 * page < total) {
                h.append("<a class=\"next\" href=\"info.html?id=").append(b.id).append("&amp;p=").append(page + 1).append("\">More</a>");
            }
        } else if (path.equals("read.html") && b != null && intParam(q, "c", 0) >= 1 && intParam(q, "c", 0) < b.chapterNames.size()) {
            int c = intParam(q, "c", 0);
            int page = intParam(q, "p", 1);
            List<String> lines = b.chapterLines.get(c);
            if (page < 1 || page > lines.size()) {
                notFound(ex);
                return;
            }
            h.append("<h3>").append(esc(b.chapterNames.get(c))).append("</h3><div id=\"txt\">").append(esc(lines.get(page - 1))).append("</div>");
            if (page < lines.size()) {
                h.append("<a id=\"next\" href=\"read.html?id=").append(b.id).append("&amp;c=").append(c).append("&amp;p=").append(page + 1).append("\">Next page</a>");
            }
        } else {
            notFound(ex);
            return;
        }
        h.append("</body></html>");
        StubServer.send(ex, 200, "text/html", h.toString().getBytes(GBK));
    }
}
