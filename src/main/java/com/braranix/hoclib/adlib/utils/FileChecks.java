package com.braranix.hoclib.adlib.utils;

import android.content.Context;
import android.content.Intent;

public final class FileChecks {
    private FileChecks() {
    }

    /**
     * Whether some installed activity can handle the intent.
     */
    public static boolean canResolve(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
