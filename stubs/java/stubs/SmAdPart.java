package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN, not the product's code: the servers of the "SM" ad SDK (com.jalbedor.sdk and its older
 * copy com.dordavan), under /smad/. The manifest meta-data com.jalbedor.sdk.URL_LIST (read by
 * com.jalbedor.sdk.Utils) points the SDK's URL-list request here; the list it answers points every
 * other address of the SDK here too. It answers:
 * - /smad/config: the URL list, {"ResponseCode":"0","detail":{burl, purl, rurl, hsburl, iurl, logurl,
 *   syncafter, popadurl, djs, feedbackurl}};
 * - /smad/ad/KIND: one plain placeholder ad in the SDK's ad JSON: the solid image
 *   stubs/files/smad/ad.png, linking to stubs/files/smad/landing.html, with tracking URLs under
 *   /smad/report/;
 * - /smad/log (the SDK's logs) and /smad/report/... (show, click, download and install reports):
 *   "ok";
 * - /smad/Enabler/app_verify (the SDK's app check, pointed here by the meta-data
 *   com.jalbedor.sdk.ENABLER): always refused (403), so no key passes it; /smad/Enabler/sdk_data_upld
 *   (its API report): "ok".
 * Every request is kept in {@link #hits} as "PATH?QUERY" plus, for a POST, " " and its body
 * (URL-decoded).
 */
public final class SmAdPart {
    public static final List<String> hits = Collections.synchronizedList(new ArrayList<>());
    public static final String PVID = "sm-placeholder-1";

    private SmAdPart() {
    }

    static void register() {
        StubServer.register("/smad/config", ex -> answer(ex, config()));
        StubServer.register("/smad/ad/", ex -> answer(ex, ad()));
        StubServer.register("/smad/log", ex -> answer(ex, "ok"));
        StubServer.register("/smad/report/", ex -> answer(ex, "ok"));
        StubServer.register("/smad/Enabler/sdk_data_upld", ex -> answer(ex, "ok"));
        StubServer.register("/smad/Enabler/app_verify", SmAdPart::refuse);
    }

    /** The app check: kept in hits like the rest, and always refused, so no key passes it. */
    private static void refuse(HttpExchange ex) throws IOException {
        answer(ex, null);
    }

    private static void answer(HttpExchange ex, String body) throws IOException {
        String hit = ex.getRequestURI().toString();
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            hit += " " + URLDecoder.decode(new String(StubServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8),
                    StandardCharsets.UTF_8);
        }
        hits.add(hit);
        if (body == null) StubServer.send(ex, 403, "text/plain", new byte[0]);
        else StubServer.sendText(ex, "application/json; charset=utf-8", body);
    }

    private static String base() {
        return StubServer.BASE + "smad/";
    }

    private static String q(String s) {
        return "\"" + s.replace("\"", "\\\"") + "\"";
    }

    static String config() {
        return "{\"ResponseCode\":\"0\",\"detail\":{"
                + "\"burl\":" + q(base() + "ad/banner") + ","
                + "\"purl\":" + q(base() + "ad/pop") + ","
                + "\"rurl\":" + q(base() + "report/r") + ","
                + "\"hsburl\":" + q(base() + "ad/hsbanner") + ","
                + "\"iurl\":" + q(base() + "ad/info") + ","
                + "\"logurl\":" + q(base() + "log") + ","
                + "\"syncafter\":600000,"
                + "\"popadurl\":" + q(base() + "ad/popad") + ","
                + "\"djs\":" + q("(new Image()).src='" + base() + "report/detail?|||';") + ","
                + "\"feedbackurl\":" + q(base() + "report/feedback") + "}}";
    }

    private static String track(String event) {
        return "{\"eventtype\":" + q(event) + ",\"tracking\":[" + q(base() + "report/" + event + "?pvid=" + PVID) + "]}";
    }

    static String ad() {
        return "{\"ResponseAction\":\"show\",\"PVID\":" + q(PVID) + ",\"Detail\":{"
                + "\"Action\":1,\"IsShowCloseButton\":\"1\",\"IsShow\":1,\"IsSmartShow\":0,"
                + "\"Url\":" + q(base() + "ad.png") + ",\"Proverb\":\"Placeholder ad\",\"SyncAfter\":0,"
                + "\"Deeplink\":\"\",\"NavigateType\":\"InApp\",\"ClickUrl\":" + q(base() + "landing.html") + ","
                + "\"CloseLocation\":\"RT\",\"height\":100,\"Width\":320},"
                + "\"activity\":{\"CloseButtonLocation\":\"RT\",\"IsHaveHead\":1},"
                + "\"TrackingEvents\":[" + track("downloadstart") + "," + track("downloadcomplete") + ","
                + track("installstart") + "," + track("installcomplete") + "," + track("deeplink") + "]}";
    }
}
