package com.lorsalix.myreader.Driver;

import android.app.Activity;

/**
 * The app's ads: the welcome ad of the splash and the ad settings the screens read.
 */
public class AdManager {
    private static final AdManager instance = new AdManager();

    /** Set while an ad that was clicked is open. */
    public static boolean adClicked = false;
    /** After a pause longer than this (ms) the splash shows again; -1 turns it off. */
    public static long adRefreshInterval = -1;
    /** 1: the splash prepares the ad SDK first (initTanv). */
    public static int loadMode = 0;

    public static AdManager getInstance() {
        return instance;
    }

    public static void initTanv(Activity activity) {
    }

    /** Closes the ad landing page opened from activity, if any. */
    public void finishBrowser(Activity activity) {
    }

    public enum AdType {
        SMAD,
        LMAD
    }

    public static abstract class AdCallback2 {
        public abstract void onDone();
    }

    /** The splash's side of the welcome ad. */
    public static abstract class AdCallback3 {
        public abstract void onShow();

        public abstract void onClick2();

        public abstract void load2(AdType type, long durationMillis, boolean skippable, AdCallback2 callback);

        public abstract void onError2(int code);

        public abstract boolean isExpired();

        public abstract boolean isLoaded();
    }

    public static class AdLoader {
        private boolean paused;

        public void pause() {
            paused = true;
        }
    }

    /** Loads and shows the welcome ad of the splash; with no welcome ad configured there is nothing to show. */
    public static class WelcomeAdShowTask {
        private final AdLoader loader = new AdLoader();
        private final AdCallback3 callback;

        public WelcomeAdShowTask(Activity activity, AdCallback3 callback) {
            this.callback = callback;
        }

        public boolean isViewVisible() {
            return false;
        }

        public AdLoader getAdLoader() {
            return loader;
        }
    }
}
