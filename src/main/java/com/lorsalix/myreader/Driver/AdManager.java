package com.lorsalix.myreader.Driver;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.Act.ActWebBrowser;
import com.lorsalix.myreader.core.Analytics;
import com.lorsalix.myreader.core.PriorityThread;
import com.jalbedor.sdk.InfoAd;
import com.jalbedor.sdk.RequestGeneralAd;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's ads. The ad configuration (res/ADConfigAndroid.json, shipped as an asset and refreshed
 * from the server like res/config.json) fills the settings below and one queue per placement: the
 * welcome ad of the splash, the search results (searchResultAds), the book library (libraryAds) and
 * the read history (readHistoryAds). Each ad is an SM ad loaded through SmAdTask and the
 * com.jalbedor.sdk SDK; a click opens its link in ActWebBrowser.
 */
public class AdManager {
    private static final String TAG = "MyReader.AdManager";
    /** Marks the browser intents of ad clicks, so the browser is known to finishBrowser. */
    static final String EXTRA_FROM_AD = "FromAd";
    /** onError codes; ActWelcome treats 1 and 2 as its own stages, so these stay negative. */
    public static final int ERROR_LOAD = -1;
    public static final int ERROR_TIMEOUT = -2;

    private static AdManager instance;

    /** Set while the welcome ad that was clicked is open (the splash clears it as it finishes). */
    public static boolean adClicked = false;
    /** After a pause longer than this (ms) the splash shows again; -1 turns it off. */
    public static long adRefreshInterval = -1;
    /** The ad configuration as loaded (dumped by ActAbout's "dump_ad_cfg"). */
    public static String adConfigJson = "";
    /** The least cooldown (ms) that ActAbout's debug text shows. */
    public static long alipayInterval = -1;
    /** Divides AppMain.timeoutMillis into that cooldown; 0 means none. */
    public static int intervalDivisor = 0;
    /** 1: the splash prepares the ad SDK first (initTanv). */
    public static int loadMode = 0;

    /** Search results ("SearchResult"). */
    public final AdQueue searchResultAds = new AdQueue();
    /** Book library ("Library"). */
    public final AdQueue libraryAds = new AdQueue();
    /** Read history ("ReadHistory"). */
    public final AdQueue readHistoryAds = new AdQueue();
    /** The splash ("Welcome"). */
    final AdQueue welcomeAds = new AdQueue();

    /** The ad browser each activity opened, and the activity whose browser is starting. */
    private final Map<Activity, WeakReference<Activity>> browsers = Collections.synchronizedMap(new WeakHashMap<Activity, WeakReference<Activity>>());
    private WeakReference<Activity> pendingOpener;
    /** The application the browser tracker is registered with (on the first ad click). */
    private WeakReference<Application> trackedApp;
    /** The refresh of the configuration that getInstance starts. */
    Thread updateThread;
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
            instance.loadConfig();
            instance.updateThread = new PriorityThread("AdConfigUpdateThread") {
                @Override
                public void run() {
                    instance.updateConfig();
                }
            };
            instance.updateThread.start();
        }
        return instance;
    }

    /** Prepares the ads (reads their configuration) before the splash asks for its ad. */
    public static void initTanv(Activity activity) {
        getInstance();
    }

    /** Closes the ad landing page opened from activity, if any. */
    public void finishBrowser(Activity activity) {
        WeakReference<Activity> ref = browsers.remove(activity);
        Activity browser = ref == null ? null : ref.get();
        if (browser != null && !browser.isFinishing()) {
            browser.finish();
        }
    }

    /** Pairs each ad browser, as it is created, with the activity that opened it. */
    private class BrowserTracker implements Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (activity.getIntent() != null && activity.getIntent().getBooleanExtra(EXTRA_FROM_AD, false)) {
                Activity opener = pendingOpener == null ? null : pendingOpener.get();
                pendingOpener = null;
                if (opener != null) {
                    browsers.put(opener, new WeakReference<>(activity));
                }
            }
        }
        public void onActivityStarted(Activity activity) { }
        public void onActivityResumed(Activity activity) { }
        public void onActivityPaused(Activity activity) { }
        public void onActivityStopped(Activity activity) { }
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        public void onActivityDestroyed(Activity activity) { }
    }

    // ------------------------------------------------------------------ configuration

    /** Reads the downloaded configuration, or the shipped asset when there is none. */
    void loadConfig() {
        String json = AppMain.readConfigFile(AppCommon.adConfigPaths[AppCommon.variantIndex]);
        try {
            if (json != null) {
                applyConfig(json);
            }
        } catch (Exception e) {
            Log.e("MyReader.Exception", "AdManager.loadConfig: " + e);
        }
    }

    /** Refreshes the configuration from the server, checked against its md5, and applies it. */
    void updateConfig() {
        AppMain.refreshConfigFile(AppCommon.adConfigPaths[AppCommon.variantIndex], new Runnable() {
            @Override
            public void run() {
                loadConfig();
            }
        });
    }

    void applyConfig(String json) throws Exception {
        JSONObject config = new JSONObject(json);
        adRefreshInterval = config.optLong("AdRefreshInterval", -1);
        loadMode = config.optInt("LoadMode", 0);
        intervalDivisor = config.optInt("IntervalDivisor", 0);
        alipayInterval = config.optLong("AlipayInterval", -1);
        welcomeAds.fill(config.optJSONObject("Welcome"));
        searchResultAds.fill(config.optJSONObject("SearchResult"));
        libraryAds.fill(config.optJSONObject("Library"));
        readHistoryAds.fill(config.optJSONObject("ReadHistory"));
        adConfigJson = json;
    }

    // ------------------------------------------------------------------ queues and ads

    public enum AdType {
        SMAD,
        LMAD
    }

    /** One configured ad: its SM ad id, its type and whether it is on. */
    public static class AdItem {
        public String id;
        public boolean enabled;
        public AdType type = AdType.SMAD;
    }

    /**
     * The ads of one placement and where they go: list positions (indexes in the screen's list,
     * ads included) are the configured Positions, then every Interval after the last of them.
     * The splash reads Timeout, Duration and Skippable.
     */
    public static class AdQueue {
        public volatile List<AdItem> items = new ArrayList<>();
        volatile int[] positions = new int[0];
        volatile int interval;
        volatile long timeout = 3000;
        volatile long duration = 5000;
        volatile boolean skippable = true;

        void fill(JSONObject json) {
            List<AdItem> list = new ArrayList<>();
            int[] pos = new int[0];
            if (json != null) {
                JSONArray array = json.optJSONArray("Items");
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject o = array.optJSONObject(i);
                    if (o == null) continue;
                    AdItem item = new AdItem();
                    item.id = o.optString("Id", "");
                    item.enabled = o.optBoolean("Enabled", false);
                    item.type = "LM".equals(o.optString("Type", "SM")) ? AdType.LMAD : AdType.SMAD;
                    list.add(item);
                }
                JSONArray p = json.optJSONArray("Positions");
                if (p != null) {
                    pos = new int[p.length()];
                    for (int i = 0; i < pos.length; i++) pos[i] = p.optInt(i, -1);
                }
                interval = json.optInt("Interval", 0);
                timeout = json.optLong("Timeout", 3000);
                duration = json.optLong("Duration", 5000);
                skippable = json.optBoolean("Skippable", true);
            }
            positions = pos;
            items = list;
        }

        boolean isAdSlot(int position) {
            int[] pos = positions;
            int last = -1;
            for (int p : pos) {
                if (p == position) return true;
                last = Math.max(last, p);
            }
            return interval > 0 && last >= 0 && position > last && (position - last) % interval == 0;
        }

        /** The first ad position at or after position, or -1. */
        int nextSlot(int position) {
            int best = -1;
            int last = -1;
            for (int p : positions) {
                if (p >= position && (best < 0 || p < best)) best = p;
                last = Math.max(last, p);
            }
            if (best < 0 && interval > 0 && last >= 0) {
                best = last + ((position - last + interval - 1) / interval) * interval;
            }
            return best;
        }

        /** The n-th enabled ad with an id, in turn, or null. */
        AdItem pick(int n) {
            List<AdItem> on = new ArrayList<>();
            for (AdItem item : items) {
                if (item.enabled && !TextUtils.isEmpty(item.id)) on.add(item);
            }
            return on.isEmpty() ? null : on.get(n % on.size());
        }
    }

    /** One loaded ad, placed at position in a screen's list (0 on the splash). */
    public static class LoadedAd implements SmAdTask.ImageLoader {
        public final int position;
        public final AdItem item;
        public volatile Bitmap bitmap;
        public volatile String title;
        public volatile String link;

        LoadedAd(int position, AdItem item) {
            this.position = position;
            this.item = item;
        }

        @Override
        public void onBitmap(Bitmap bitmap, InfoAd.InfoItem infoItem) {
            this.bitmap = bitmap;
            SmAdTask.describe(this, infoItem);
        }
    }

    /** Opens the ad's link in the app's browser, from activity. */
    void openAd(Activity activity, String page, LoadedAd ad) {
        Analytics.getInstance().record("AD.Click." + page + "." + ad.item.id);
        Analytics.recordEvent(activity, "AD_Click", "id", ad.item.id, "page", page);
        if (TextUtils.isEmpty(ad.link)) {
            return;
        }
        Intent intent = new Intent(activity, ActWebBrowser.class);
        intent.putExtra("Url", ad.link);
        intent.putExtra("Name", ad.title == null ? "" : ad.title);
        intent.putExtra(EXTRA_FROM_AD, true);
        Application app = activity.getApplication();
        if (trackedApp == null || trackedApp.get() != app) {
            app.registerActivityLifecycleCallbacks(new BrowserTracker());
            trackedApp = new WeakReference<>(app);
        }
        pendingOpener = new WeakReference<>(activity);
        activity.startActivity(intent);
    }

    /** Binds a loaded ad into a view of R.layout.item_ad (or any view with its ids). */
    void bindAdView(final Activity activity, final String page, View view, final LoadedAd ad) {
        ImageView image = view.findViewById(R.id.ivAdImage);
        if (image != null) image.setImageBitmap(ad.bitmap);
        TextView title = view.findViewById(R.id.tvAdTitle);
        if (title != null) title.setText(ad.title == null ? "" : ad.title);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAd(activity, page, ad);
            }
        });
    }

    // ------------------------------------------------------------------ list ads

    public static abstract class AdViewCallback {
        /** Returns a view of layoutId for the ad, reusing convertView when it has viewType. */
        public abstract View createAdView(View convertView, AdType type, int layoutId, int viewType);

        /** An ad for position has loaded; the screen puts it into its list. */
        public abstract void onAdLoaded(LoadedAd ad);
    }

    /**
     * Loads the ads of one screen's list: prefetchAd starts the ad of the next slot at or after a
     * visible position, each slot once; a loaded ad is handed to onAdLoaded and kept for
     * getCached; consumeAdSlot records it as shown when its row is bound.
     */
    public static class ListAdLoader implements SmAdTask.SmAdListener {
        private final WeakReference<Activity> activityRef;
        private final String page;
        private final AdQueue queue;
        private final AdViewCallback callback;
        private final Map<Integer, LoadedAd> cached = new HashMap<>();
        private final Set<Integer> requested = new HashSet<>();
        private final Set<Integer> shown = new HashSet<>();

        public ListAdLoader(Activity activity, String page, AdQueue queue, AdViewCallback callback) {
            this.activityRef = new WeakReference<>(activity);
            this.page = page;
            this.queue = queue;
            this.callback = callback;
        }

        public boolean isAdSlot(int position) {
            return queue.isAdSlot(position);
        }

        public void prefetchAd(int position) {
            Activity activity = activityRef.get();
            int slot = queue.nextSlot(position);
            if (activity == null || slot < 0) {
                return;
            }
            AdItem item;
            synchronized (this) {
                if (!requested.add(slot)) {
                    return;
                }
                item = queue.pick(requested.size() - 1);
            }
            if (item != null) {
                LoadedAd ad = new LoadedAd(slot, item);
                new SmAdTask(activity, item, this, ad).start();
            }
        }

        @Override
        public void onLoaded(final SmAdTask task, final boolean success) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = activityRef.get();
                    if (!success || activity == null || activity.isFinishing()) {
                        return;
                    }
                    LoadedAd ad = (LoadedAd) task.imageLoader;
                    synchronized (ListAdLoader.this) {
                        cached.put(ad.position, ad);
                    }
                    callback.onAdLoaded(ad);
                }
            });
        }

        public synchronized LoadedAd getCached(int position) {
            return cached.get(position);
        }

        public void consumeAdSlot(int position) {
            LoadedAd ad;
            synchronized (this) {
                ad = cached.get(position);
                if (ad == null || !shown.add(position)) {
                    return;
                }
            }
            Analytics.getInstance().record("AD.Show." + page + "." + ad.item.id);
            Analytics.recordEvent(activityRef.get(), "AD_Show", "id", ad.item.id, "page", page);
        }

        /** The ad's row: the screen's view of R.layout.item_ad, bound to ad; outViewType gets its type. */
        public View createAdView(View convertView, int position, LoadedAd ad, AtomicInteger outViewType) {
            Activity activity = activityRef.get();
            if (activity == null || ad == null) {
                return null;
            }
            int viewType = ad.item.type.ordinal() + 1;
            View view = callback.createAdView(convertView, ad.item.type, R.layout.item_ad, viewType);
            if (view != null) {
                getInstance().bindAdView(activity, page, view, ad);
                outViewType.set(viewType);
            }
            return view;
        }
    }

    // ------------------------------------------------------------------ the welcome ad

    public static abstract class AdShownCallback {
        public abstract void onDone();
    }

    /** The splash's side of the welcome ad. */
    public static abstract class WelcomeAdCallback {
        /** The ad part is over without a countdown (no ad, an error or a timeout): move on. */
        public abstract void onProceed();

        /** The ad was clicked. */
        public abstract void onAdClick();

        /** The ad shows: the splash counts durationMillis down, calling callback.onDone on each tick. */
        public abstract void startCountdown(AdType type, long durationMillis, boolean skippable, AdShownCallback callback);

        public abstract void onError(int code);

        /** True while the splash is in front (or gone): only then does a click count. */
        public abstract boolean isInFront();

        /** True once the splash is finished: late results are dropped. */
        public abstract boolean isFinished();
    }

    /** Times the welcome ad's request out; paused when the ad was clicked. */
    public static class AdLoader {
        private SmAdTask task;
        private Runnable timeout;
        private boolean paused;

        void start(SmAdTask task, long timeoutMillis, Runnable onTimeout) {
            this.task = task;
            this.timeout = onTimeout;
            mainHandler.postDelayed(onTimeout, timeoutMillis);
            task.start();
        }

        /** Ends the wait: the timeout no longer fires. */
        void stopTimeout() {
            if (timeout != null) {
                mainHandler.removeCallbacks(timeout);
            }
        }

        public void pause() {
            paused = true;
            stopTimeout();
        }

        boolean isPaused() {
            return paused;
        }
    }

    /**
     * Loads and shows the welcome ad of the splash: the first enabled welcome ad is requested; once
     * it loads within the Timeout it is shown in R.id.vCustomADViewGroup and the splash counts
     * Duration down (startCountdown); an error or the timeout tells onError and then onProceed. With no
     * welcome ad configured there is nothing to show.
     */
    public static class WelcomeAdShowTask implements SmAdTask.SmAdListener {
        private final AdLoader loader = new AdLoader();
        private final WelcomeAdCallback callback;
        private final WeakReference<Activity> activityRef;
        private final AdQueue queue;
        private final boolean visible;

        public WelcomeAdShowTask(Activity activity, WelcomeAdCallback callback) {
            this.callback = callback;
            this.activityRef = new WeakReference<>(activity);
            this.queue = getInstance().welcomeAds;
            AdItem item = queue.pick(0);
            visible = item != null;
            if (visible) {
                final SmAdTask task = new SmAdTask(activity, item, this, new LoadedAd(0, item));
                loader.start(task, queue.timeout, new Runnable() {
                    @Override
                    public void run() {
                        if (task.timedOut.compareAndSet(false, true) && !WelcomeAdShowTask.this.callback.isFinished()) {
                            Analytics.getInstance().record("AD.Welcome.TimeOut");
                            WelcomeAdShowTask.this.callback.onError(ERROR_TIMEOUT);
                            WelcomeAdShowTask.this.callback.onProceed();
                        }
                    }
                });
            }
        }

        public boolean isViewVisible() {
            return visible;
        }

        public AdLoader getAdLoader() {
            return loader;
        }

        @Override
        public void onLoaded(final SmAdTask task, final boolean success) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (task.timedOut.get() || loader.isPaused() || callback.isFinished()) {
                        return;
                    }
                    loader.stopTimeout();
                    Activity activity = activityRef.get();
                    ViewGroup group = activity == null ? null : (ViewGroup) activity.findViewById(R.id.vCustomADViewGroup);
                    if (!success || group == null) {
                        callback.onError(ERROR_LOAD);
                        callback.onProceed();
                        return;
                    }
                    show(activity, group, (LoadedAd) task.imageLoader);
                }
            });
        }

        private void show(final Activity activity, ViewGroup group, final LoadedAd ad) {
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImageBitmap(ad.bitmap);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback.isInFront() && !callback.isFinished()) {
                        adClicked = true;
                        callback.onAdClick();
                        getInstance().openAd(activity, "Welcome", ad);
                    }
                }
            });
            group.removeAllViews();
            group.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            final AtomicBoolean recorded = new AtomicBoolean(false);
            callback.startCountdown(ad.item.type, queue.duration, queue.skippable, new AdShownCallback() {
                @Override
                public void onDone() {
                    if (recorded.compareAndSet(false, true)) {
                        Analytics.getInstance().record("AD.Show.Welcome." + ad.item.id);
                        Analytics.recordEvent(activity, "AD_Show", "id", ad.item.id, "page", "Welcome");
                    }
                }
            });
        }
    }

    // ------------------------------------------------------------------ SM ads

    /**
     * One request of an SM ad for one configured ad (slot) through the com.jalbedor.sdk SDK;
     * SmAdCallback takes its answer, fetches the image into imageLoader and reports to callback.
     * timedOut is set when the requester stopped waiting.
     */
    public static class SmAdTask {
        public interface SmAdListener {
            void onLoaded(SmAdTask task, boolean success);
        }

        public interface ImageLoader {
            void onBitmap(Bitmap bitmap, InfoAd.InfoItem infoItem);
        }

        final AtomicBoolean timedOut = new AtomicBoolean(false);
        final AdItem slot;
        final SmAdListener callback;
        final WeakReference<Activity> activityRef;
        final ImageLoader imageLoader;

        SmAdTask(Activity activity, AdItem slot, SmAdListener callback, ImageLoader imageLoader) {
            this.activityRef = new WeakReference<>(activity);
            this.slot = slot;
            this.callback = callback;
            this.imageLoader = imageLoader;
        }

        /** Asks the SDK for an ad at the SM ad location slot.id; SmAdCallback takes the answer. */
        void start() {
            Activity activity = activityRef.get();
            if (activity == null) {
                callback.onLoaded(this, false);
                return;
            }
            RequestGeneralAd.requestInfoAd(activity, slot.id, new SmAdCallback(this));
        }

        /** The title and link of the ad whose image was fetched (the first with one). */
        static void describe(LoadedAd ad, InfoAd.InfoItem infoItem) {
            for (InfoAd.InfoItem.AdItem item : infoItem.ads) {
                if (item != null && item.src != null) {
                    ad.title = item.title;
                    ad.link = item.link;
                    return;
                }
            }
        }
    }
}
