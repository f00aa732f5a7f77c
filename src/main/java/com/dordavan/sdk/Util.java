package com.dordavan.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;

/**
 * Screen sizes and Google Play links.
 */
public class Util {
    public static boolean isGooglePlayLink(String url) {
        return url != null && (url.startsWith("market://") || url.contains("play.google.com/store/apps/details"));
    }

    /** Opens the app's page in the Play store app (market://details?...). */
    public static void launchGooglePlay(String url, Context context) {
        Uri uri = Uri.parse(url);
        if (!"market".equals(uri.getScheme())) {
            uri = Uri.parse("market://details?" + uri.getEncodedQuery());
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** size in the given unit (TypedValue.COMPLEX_UNIT_*) as pixels. */
    public static float getRawSize(Context context, int unit, float size) {
        return TypedValue.applyDimension(unit, size, context.getResources().getDisplayMetrics());
    }

    public static int getScreenWith(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
