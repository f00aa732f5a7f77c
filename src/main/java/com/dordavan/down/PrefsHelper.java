package com.dordavan.down;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's preferences: named files (one per download id or package), and the default file
 * "sm_sdk" for single values.
 */
public class PrefsHelper {
	static final String DEFAULT_FILE = "sm_sdk";

	private static SharedPreferences prefs(Context context, String file) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String file, String key, String defValue) {
		return prefs(context, file).getString(key, defValue);
	}

	public static void putString(Context context, String file, String key, String value) {
		prefs(context, file).edit().putString(key, value).commit();
	}

	/** A value of the default file, or null. */
	public static String getValue(Context context, String key) {
		return prefs(context, DEFAULT_FILE).getString(key, null);
	}

	public static void putValue(Context context, String key, String value) {
		prefs(context, DEFAULT_FILE).edit().putString(key, value).commit();
	}

	public static void remove(Context context, String key) {
		prefs(context, DEFAULT_FILE).edit().remove(key).commit();
	}
}
