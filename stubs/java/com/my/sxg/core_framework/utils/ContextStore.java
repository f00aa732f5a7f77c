package com.my.sxg.core_framework.utils;

import android.content.Context;

/**
 * STAND-IN, not the library's code: the key-value store of core_framework (no registry serves it),
 * kept in the shared preferences file {@link #PREFS}.
 */
public class ContextStore {

    public static final String PREFS = "core_framework_store";

    /** The stored text for key, or null. */
    public static String getValue(Context context, String key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
    }
}
