package com.dordavan.down;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's preferences: values in named preference files (a download's data sits in the file
 * named by its download id), and single values in the SDK's own file.
 */
public class PrefsHelper {
    public static final String DEFAULT_FILE = "sm_sdk";

    public static String getString(Context context, String file, String key, String defValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void putString(Context context, String file, String key, String value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /** The value of key in the SDK's own file, or "". */
    public static String getValue(Context context, String key) {
        return getString(context, DEFAULT_FILE, key, "");
    }

    public static void remove(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(DEFAULT_FILE, Context.MODE_PRIVATE);
        preferences.edit().remove(key).commit();
    }
}
