package com.jalbedor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The last banner answer kept in the default preferences, with the time it was asked for and how
 * long it stays valid (the answer's SyncAfter), kept as NotificationUtils keeps its pair.
 */
public class BannerInformationCache {
	static final String BANNER_INFORMATION_KEY = "banner_information";
	static final String BANNER_TIME_KEY = "banner_request_time";
	static final String BANNER_SYNC_AFTER_KEY = "banner_sync_after";

	/** The kept banner answer, or null. */
	public static String getBannerInformation(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString(BANNER_INFORMATION_KEY, null);
	}

	/** True once SyncAfter has passed since the banner was last asked for. */
	public static boolean checkShouldRequestBanner(Context context, long currentTimeStamp) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		long last = preferences.getLong(BANNER_TIME_KEY, -1);
		long syncAfter = preferences.getLong(BANNER_SYNC_AFTER_KEY, 1000 * 60);
		return currentTimeStamp - last >= syncAfter;
	}

	public static void saveSyncAterTimeStamp(long timeStamp, Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(BANNER_SYNC_AFTER_KEY, timeStamp);
		editor.commit();
	}
}
