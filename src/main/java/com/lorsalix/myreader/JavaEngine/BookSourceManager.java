package com.lorsalix.myreader.JavaEngine;

import android.content.Context;

import com.lorsalix.myreader.JavaEngine.model.bean.BookSourceBean;
import com.lorsalix.myreader.JavaEngine.utils.GsonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The book sources of the Java engine, loaded once from the rule file in the assets
 * (booksources.json) through GsonUtil. The rule file writes its URLs after "{{base}}", which is
 * filled from the setting "JavaEngine.BaseUrl" in the app's "setting" preferences (the file that
 * core.SettingsStore uses), by default the book site of the server stand-in on this machine.
 * The application calls init(Context) once at start.
 */
public class BookSourceManager {
    public static final String RULE_FILE = "booksources.json";
    public static final String KEY_BASE_URL = "JavaEngine.BaseUrl";
    public static final String DEFAULT_BASE_URL = "http://127.0.0.1:18090/";
    private static final String BASE = "{{base}}";

    private static Context appContext;
    private static BookSourceManager instance;

    private final List<BookSourceBean> bookSources = new ArrayList<>();

    /** Sets the context the engine works in; the sources are (re)loaded on the next getInstance. */
    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext();
        instance = null;
    }

    public static Context getContext() {
        return appContext;
    }

    public static synchronized BookSourceManager getInstance() {
        if (instance == null) {
            if (appContext == null) {
                throw new IllegalStateException("BookSourceManager.init(Context) was not called");
            }
            instance = new BookSourceManager(appContext);
        }
        return instance;
    }

    private BookSourceManager(Context context) {
        String base = context.getSharedPreferences("setting", Context.MODE_PRIVATE).getString(KEY_BASE_URL, DEFAULT_BASE_URL);
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        List<BookSourceBean> rules = GsonUtil.getRule(context, RULE_FILE);
        if (rules != null) {
            for (BookSourceBean source : rules) {
                if (source.getBookSourceUrl() != null) {
                    source.setBookSourceUrl(source.getBookSourceUrl().replace(BASE, base));
                }
                if (source.getSearchUrl() != null) {
                    source.setSearchUrl(source.getSearchUrl().replace(BASE, base));
                }
                bookSources.add(source);
            }
        }
    }

    public List<BookSourceBean> getAllBookSource() {
        return bookSources;
    }

    /** The sources whose enable flag is on, in file order. */
    public List<BookSourceBean> getEnabledBookSource() {
        List<BookSourceBean> list = new ArrayList<>();
        for (BookSourceBean source : new ArrayList<>(bookSources)) {
            if (source.getEnable()) {
                list.add(source);
            }
        }
        return list;
    }

    /** The source whose bookSourceUrl is url, or null. */
    public BookSourceBean getBookSourceByUrl(String url) {
        if (url == null) {
            return null;
        }
        for (BookSourceBean source : new ArrayList<>(bookSources)) {
            if (url.equals(source.getBookSourceUrl())) {
                return source;
            }
        }
        return null;
    }
}
