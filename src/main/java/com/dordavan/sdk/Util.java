package com.dordavan.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;

/**
 * Screen sizes and Google Play links.
 */
public class Util {

	/** A Play store link: market:// or a play.google.com store page. */
	public static boolean isGooglePlayLink(String url) {
		return url != null && (url.startsWith("market://")
				|| url.startsWith("https://play.google.com/store/") || url.startsWith("http://play.google.com/store/"));
	}

	/** Opens the link in the Play store app (or whatever handles it). */
	public static void launchGooglePlay(String url, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** size in unit (TypedValue.COMPLEX_UNIT_*) as pixels. */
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
