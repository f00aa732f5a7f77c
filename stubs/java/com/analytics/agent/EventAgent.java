package com.analytics.agent;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * STAND-IN for an outside analytics SDK that no registry serves: only the calls the app makes.
 * It sends nothing anywhere; it logs the events and the screen sessions.
 */
public class EventAgent {

    public static synchronized void onEvent(Context context, String key, Map<String, String> values) {
        Log.i("EventAgent", key + " " + values);
    }

    /** Session start of a screen. */
    public static synchronized void onResume(Context context) {
        Log.i("EventAgent", "session start " + context);
    }

    /** Session end of a screen. */
    public static synchronized void onPause(Context context) {
        Log.i("EventAgent", "session end " + context);
    }
}
