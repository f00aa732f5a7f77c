package com.my.sxg.core_framework.utils;

import android.app.Activity;

/**
 * STAND-IN, not the library's code: the activity helper of core_framework (no registry serves it).
 */
public class ActivityUtil {

    /** True when there is no activity or it is finishing or destroyed. */
    public static boolean isDestroyed(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
