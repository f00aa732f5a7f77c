package com.my.sxg.core_framework.log;

import android.util.Log;

/**
 * STAND-IN, not the library's code: the logger of core_framework (no registry serves it).
 */
public class LogUtil {

    public static final String TAG = "core_framework";

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
