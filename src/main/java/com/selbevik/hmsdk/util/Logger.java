package com.selbevik.hmsdk.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "hmob";

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
