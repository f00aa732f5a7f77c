package stubs;

import com.braranix.hoclib.adlib.AdKeys;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN, not the product's code: the server of the com.braranix.hoclib ad SDK (Config's
 * meta-data points the SDK at BASE + "hoclib/"). It answers the banner request and the ad-detail
 * request with one plain placeholder ad in the SDK's JSON (keys from AdKeys): a solid image
 * (stubs/files/hoclib/ad.png) linking to a page on this machine (stubs/files/hoclib/landing.html).
 * Tracking and report requests get an empty 200; every request path with its query is kept in
 * {@link #hits}.
 */
public final class HoclibPart {
    public static final List<String> hits = Collections.synchronizedList(new ArrayList<>());
    static final String AD_ID = "hoclib-placeholder-1";
    private static final String[] EVENTS = {AdKeys.KEY_START_URLS, AdKeys.KEY_FIRST_QUARTILE_URLS,
            AdKeys.KEY_MIDPOINT_URLS, AdKeys.KEY_THIRD_QUARTILE_URLS, AdKeys.KEY_COMPLETE_URLS,
            AdKeys.KEY_PAUSE_URLS, AdKeys.KEY_RESUME_URLS, AdKeys.KEY_SKIP_URLS, AdKeys.KEY_MUTE_URLS,
            AdKeys.KEY_UNMUTE_URLS, AdKeys.KEY_FULLSCREEN_URLS, AdKeys.KEY_CLOSE_URLS};

    private HoclibPart() {
    }

    static void register() {
        StubServer.register("/hoclib/banner", ex -> answer(ex, banner()));
        StubServer.register("/hoclib/detail", ex -> answer(ex, detail()));
        StubServer.register("/hoclib/track/", ex -> answer(ex, ""));
        StubServer.register("/hoclib/report", ex -> answer(ex, ""));
    }

    private static void answer(HttpExchange ex, String json) throws IOException {
        hits.add(ex.getRequestURI().toString());
        StubServer.sendText(ex, "application/json; charset=utf-8", json);
    }

    private static String base() {
        return StubServer.BASE + "hoclib/";
    }

    private static String q(String s) {
        return "\"" + s + "\"";
    }

    private static String track(String event) {
        return "[" + q(base() + "track/" + event + "?adId=" + AD_ID) + "]";
    }

    /** The fields both answers share: the ad, its landing page and its tracking lists. */
    private static String common(int adType) {
        return q(AdKeys.KEY_AD_ID) + ":" + q(AD_ID) + ","
                + q(AdKeys.KEY_AD_TYPE) + ":" + adType + ","
                + q(AdKeys.KEY_CLICK_MODE) + ":1,"
                + q(AdKeys.KEY_TITLE) + ":" + q("Placeholder ad") + ","
                + q(AdKeys.KEY_URL) + ":" + q(base() + "landing.html") + ","
                + q(AdKeys.KEY_SHOW_URLS) + ":" + track("show") + ","
                + q(AdKeys.KEY_CLICK_URLS) + ":" + track("click") + ","
                + q(AdKeys.KEY_WIN_URLS) + ":" + track("win");
    }

    private static String reply(String data) {
        return "{" + q(AdKeys.KEY_CODE) + ":0," + q(AdKeys.KEY_MESSAGE) + ":" + q("ok") + ","
                + q(AdKeys.KEY_DATA) + ":{" + data + "}}";
    }

    static String banner() {
        String html = "<html><body style='margin:0'><a href='" + base() + "landing.html'><img src='"
                + base() + "ad.png' style='width:100%;height:100%'></a></body></html>";
        return reply(common(1) + "," + q(AdKeys.KEY_INTERVAL) + ":30," + q(AdKeys.KEY_HTML) + ":" + q(html));
    }

    static String detail() {
        StringBuilder events = new StringBuilder();
        for (String e : EVENTS) {
            events.append(events.length() == 0 ? "" : ",").append(q(e)).append(":").append(track(e));
        }
        return reply(common(2) + "," + q(AdKeys.KEY_IMAGE) + ":" + q(base() + "ad.png") + ","
                + q(AdKeys.KEY_DURATION) + ":15,"
                + q(AdKeys.KEY_VIDEO_URLS) + ":[" + q(base() + "video.mp4") + "],"
                + q(AdKeys.KEY_EVENTS) + ":{" + events + "}");
    }
}
