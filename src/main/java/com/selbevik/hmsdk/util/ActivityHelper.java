package com.selbevik.hmsdk.util;

import android.app.Activity;

public class ActivityHelper {

    /** True while the activity exists and is neither finishing nor destroyed. */
    public static boolean isActivityValid(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
