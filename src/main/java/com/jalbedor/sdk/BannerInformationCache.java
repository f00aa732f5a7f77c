package com.jalbedor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The cached banner reply and when to ask the server again, in the default preferences (the same
 * pair of time stamps as NotificationUtils keeps for its own requests).
 */
public class BannerInformationCache {
	static final String BANNER_INFORMATION_KEY = "banner_information";
	static final String BANNER_TIME_KEY = "banner_request_time";
	static final String BANNER_SYNC_AFTER_KEY = "banner_sync_after_time";

	/** The cached banner reply, or null. */
	public static String getBannerInformation(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString(BANNER_INFORMATION_KEY, null);
	}

	/** True once syncafter has passed since the last banner request. */
	public static boolean checkShouldRequestBanner(Context context, long now) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		long last = preferences.getLong(BANNER_TIME_KEY, -1);
		long syncAfter = preferences.getLong(BANNER_SYNC_AFTER_KEY, 1000 * 60);
		return now - last >= syncAfter;
	}

	public static void saveSyncAterTimeStamp(long timeStamp, Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().putLong(BANNER_SYNC_AFTER_KEY, timeStamp).commit();
	}
}
