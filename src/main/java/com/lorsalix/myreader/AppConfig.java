package com.lorsalix.myreader;

import android.text.TextUtils;

import com.lorsalix.myreader.core.SettingsStore;

/**
 * Server addresses. The config and OSS bases come from the settings (R.string.config_base_url and
 * R.string.config_oss_base_url, overridden by the preferences Logic.BaseUrl and Logic.OssBaseUrl);
 * SERVER is the engine's "host:port/" prefix, set by AppMain.startEngine.
 */
public class AppConfig {
    /** The engine server ("127.0.0.1:port/", no scheme): the default source of every book. */
    public static String SERVER = "127.0.0.1:0/";
    /** The server in use, shown in debug texts. */
    public static Object current = SERVER;
    /** Bit 8: use the cached hot words. Set from the config's "Logic.Flags" (AppMain.loadConfig). */
    public static int flags = 0;

    public static String getBaseUrl() {
        return withSlash(setting("Logic.BaseUrl", R.string.config_base_url));
    }

    public static String getOssBaseUrl() {
        return withSlash(setting("Logic.OssBaseUrl", R.string.config_oss_base_url));
    }

    public static boolean endsWithSlash(String path) {
        return AppCommon.endsWithSlash(path);
    }

    private static String setting(String key, int defaultRes) {
        String value = SettingsStore.getInstance() == null ? null : SettingsStore.getInstance().getString(key, null);
        return TextUtils.isEmpty(value) ? AppMain.getInstance().getString(defaultRes) : value;
    }

    private static String withSlash(String url) {
        return endsWithSlash(url) ? url : url + "/";
    }

    // ---- search
    /** Where the search screen gets its hot words (no scheme): the setting "UI.HotWordsUrl" (from the config), else the code's own host. */
    public static String getHotWordsUrl() {
        String value = SettingsStore.getInstance().getString("UI.HotWordsUrl", "");
        return TextUtils.isEmpty(value) ? "api.zhuishushenqi.com/book/hot-word" : value;
    }
}
