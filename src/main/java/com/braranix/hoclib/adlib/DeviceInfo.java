package com.braranix.hoclib.adlib;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The device's parameters as a query string, collected once by AdSdkInitializer.
 */
final class DeviceInfo {
    static String params;

    private DeviceInfo() {
    }

    static void collectDeviceInfo(Context context) throws Exception {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        params = "pkg=" + URLEncoder.encode(context.getPackageName(), "UTF-8")
                + "&os=android&osv=" + Build.VERSION.SDK_INT
                + "&brand=" + URLEncoder.encode(String.valueOf(Build.BRAND), "UTF-8")
                + "&model=" + URLEncoder.encode(String.valueOf(Build.MODEL), "UTF-8")
                + "&w=" + dm.widthPixels + "&h=" + dm.heightPixels
                + "&aid=" + URLEncoder.encode(androidId == null ? "" : androidId, "UTF-8");
    }

    /**
     * The year and day of the year, e.g. "2024032" for 1 February 2024.
     */
    static String getYearDayKey() {
        return new SimpleDateFormat("yyyyDDD", Locale.US).format(new Date());
    }
}
