package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN, not the product's code: the servers of the "SM" ad SDK (com.jalbedor.sdk, and its
 * older copy com.dordavan), under /smad/. The manifest meta-data com.jalbedor.sdk.URL_LIST and
 * com.jalbedor.sdk.ENABLER, read by the SDK's Utils, point the SDK here. It answers in the SDK's
 * formats:
 * - /smad/config?publisherID=P: the URL list (ResponseCode "0" and the addresses below; "1" when
 *   no publisher is given);
 * - /smad/adreq?type=T&lid=L: one plain placeholder ad (stubs/files/smad: the solid image ad.png,
 *   or for banners the page banner.html, each leading to landing.html), with download and install
 *   report URLs; for the ad location "ra" the third-party form that sends the SDK on to /smad/adreq;
 * - /smad/log, /smad/report: logs and reports, answered with an empty 200;
 * - /smad/Enabler/app_verify: the SDK's app check, always refused (403), so no key passes it;
 *   /smad/Enabler/sdk_data_upld: the API-call report, an empty 200.
 * Every request is kept in {@link #hits} as "METHOD uri" with the decoded body after a space.
 */
public final class SmAdPart {
    public static final List<String> hits = Collections.synchronizedList(new ArrayList<>());

    private SmAdPart() {
    }

    static void register() {
        StubServer.register("/smad/config", ex -> answer(ex, 200, urlList(StubServer.query(ex).get("publisherID"))));
        StubServer.register("/smad/adreq", ex -> answer(ex, 200, ad(StubServer.query(ex))));
        StubServer.register("/smad/log", ex -> answer(ex, 200, ""));
        StubServer.register("/smad/report", ex -> answer(ex, 200, ""));
        StubServer.register("/smad/Enabler/app_verify", ex -> answer(ex, 403, ""));
        StubServer.register("/smad/Enabler/sdk_data_upld", ex -> answer(ex, 200, ""));
    }

    private static void answer(HttpExchange ex, int code, String json) throws IOException {
        String body = new String(StubServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        hits.add(ex.getRequestMethod() + " " + ex.getRequestURI()
                + (body.isEmpty() ? "" : " " + URLDecoder.decode(body, StandardCharsets.UTF_8)));
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        StubServer.send(ex, code, "application/json; charset=utf-8", bytes);
    }

    private static String base() {
        return StubServer.BASE + "smad/";
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String urlList(String publisher) {
        if (publisher == null || publisher.isEmpty() || publisher.equals("null")) {
            return "{\"ResponseCode\":\"1\"}";
        }
        String djs = "new Image().src='" + base() + "report?action=showdetail-done&|||';";
        return "{\"ResponseCode\":\"0\",\"detail\":{"
                + "\"burl\":" + q(base() + "adreq?type=banner") + ","
                + "\"purl\":" + q(base() + "adreq?type=pop") + ","
                + "\"rurl\":" + q(base() + "report") + ","
                + "\"hsburl\":" + q(base() + "adreq?type=halfscreen") + ","
                + "\"iurl\":" + q(base() + "adreq?type=info") + ","
                + "\"logurl\":" + q(base() + "log") + ","
                + "\"syncafter\":3600000,"
                + "\"popadurl\":" + q(base() + "adreq?type=pop") + ","
                + "\"djs\":" + q(djs) + ","
                + "\"feedbackurl\":" + q(base() + "log") + "}}";
    }

    private static String tracking(String event, String pvid) {
        return "{\"eventtype\":" + q(event) + ",\"tracking\":[" + q(base() + "report?event=" + event + "&pvid=" + pvid) + "]}";
    }

    static String ad(Map<String, String> query) {
        String type = query.getOrDefault("type", "info");
        String lid = query.getOrDefault("lid", "");
        if (lid.equals("ra")) {
            return "{\"ResponseAction\":\"ra\",\"PVID\":\"smad-pv-ra\",\"Detail\":{\"backurl\":\"\",\"method\":\"get\","
                    + "\"prms\":[{\"pname\":\"type\",\"pvalue\":" + q(type) + "},{\"pname\":\"lid\",\"pvalue\":\"ra-served\"}],"
                    + "\"url\":" + q(base() + "adreq") + "}}";
        }
        String pvid = "smad-pv-" + type;
        String creative = type.equals("banner") ? base() + "banner.html" : base() + "ad.png";
        return "{\"ResponseAction\":\"\",\"PVID\":" + q(pvid) + ",\"Detail\":{\"Action\":1,\"IsShowCloseButton\":\"1\","
                + "\"IsShow\":1,\"IsSmartShow\":0,\"Url\":" + q(creative) + ",\"Proverb\":\"Placeholder ad\","
                + "\"SyncAfter\":0,\"Deeplink\":\"\",\"NavigateType\":\"InApp\",\"ClickUrl\":" + q(base() + "landing.html") + ","
                + "\"CloseLocation\":\"RT\",\"height\":150,\"Width\":300},"
                + "\"activity\":{\"CloseButtonLocation\":\"RT\",\"IsHaveHead\":1},"
                + "\"TrackingEvents\":[" + tracking("downloadstart", pvid) + "," + tracking("downloadcomplete", pvid) + ","
                + tracking("installstart", pvid) + "," + tracking("installcomplete", pvid) + "]}";
    }
}
