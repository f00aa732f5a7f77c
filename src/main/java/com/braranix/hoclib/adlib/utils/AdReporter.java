package com.braranix.hoclib.adlib.utils;

import android.content.Context;

import com.braranix.hoclib.adlib.AdRequestCallback;
import com.braranix.hoclib.adlib.net.AdRequestSender;
import com.braranix.hoclib.config.Config;

import java.net.URLEncoder;

/**
 * Sends an AdReport to the SDK's server as a GET of "report" with the report's fields.
 */
public final class AdReporter {
    private AdReporter() {
    }

    public static void send(Context context, AdReport report) {
        StringBuilder url = new StringBuilder(Config.globalUrl).append("report?type=").append(report.type);
        add(url, "adId", report.adId);
        add(url, "name", report.name);
        add(url, "pkg", report.packageName);
        add(url, "day", report.dayKey);
        add(url, "clickUrl", report.clickUrl);
        add(url, "showUrls", report.showUrls);
        add(url, "openUrls", report.openUrls);
        add(url, "winUrls", report.winUrls);
        add(url, "loadUrls", report.loadUrls);
        add(url, "viewUrls", report.viewUrls);
        AdRequestSender.send(url.toString(), 0, new AdRequestCallback(), null);
    }

    private static void add(StringBuilder url, String key, String value) {
        if (value == null)
            return;
        try {
            url.append('&').append(key).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
