package com.lorsalix.myreader;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.lorsalix.myreader.Act.ActivityEx;
import com.lorsalix.myreader.Driver.NEGInterface;
import com.lorsalix.myreader.JavaEngine.BookSourceManager;
import com.lorsalix.myreader.Service.CommonService;
import com.lorsalix.myreader.cache.CachedHttpDispatcher;
import com.lorsalix.myreader.cache.HttpEngine;
import com.lorsalix.myreader.core.Analytics;
import com.lorsalix.myreader.core.CrashHandler;
import com.lorsalix.myreader.core.DeviceInfoHelper;
import com.lorsalix.myreader.core.PriorityThread;
import com.lorsalix.myreader.core.SettingsStore;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The Application: opens the settings, statistics, crash handler, toast service, chapter cache and
 * databases at start-up, loads the config, starts the engine on request, and holds the shelf and
 * the read progress.
 */
public class AppMain extends Application {
    private static AppMain instance;

    /** 0 engine up; -1 network denied; -3 engine library missing; -11 illegal. */
    public static int engineStatus = -3;
    /** Time after which an idle ad or payment prompt is shown again. */
    public static long timeoutMillis = 30 * 60 * 1000L;

    private WeakReference<ActivityEx> currentActivity = new WeakReference<>(null);
    private CachedHttpDispatcher chapterCache;
    private CacheDb cacheDb;
    private ShelfDb shelfDb;
    private UUID deviceUuid;
    private final BookCache bookCache = new BookCache();

    public static AppMain getInstance() {
        return instance;
    }

    public static String buildKey(String book, String author) {
        return book + "\n" + (author == null ? "" : author);
    }

    public static void assertTrue(String message) {
        Log.e("MyReader.Assert", message);
        if (AppCommon.debugBuild) {
            throw new AssertionError(message);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        new SettingsStore().open();
        new Analytics("Stat.db");
        new CrashHandler();
        new File(AppCommon.workDir).mkdirs();
        bindService(new Intent(this, CommonService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        chapterCache = new CachedHttpDispatcher();
        CachedHttpDispatcher.DispatchConfig config = new CachedHttpDispatcher.DispatchConfig();
        config.cacheDir = AppCommon.workDir + "cache.db";
        config.threadCount = 4;
        chapterCache.initialize(config);
        shelfDb = new ShelfDb(this);
        BookSourceManager.init(this);
        loadConfig();
        new PriorityThread("ConfigUpdateThread") {
            @Override
            public void run() {
                updateConfig();
            }
        }.start();
        registerActivityLifecycleCallbacks(new ActivityTracker());
        startNoticeTicks();
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateNetworkState();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        updateNetworkState();
        HttpEngine.setForbiddenAccessNetwork(SettingsStore.getInstance().getBoolean("UI.AcceNetworkOnlyWifi", false));
    }

    @Override
    public void onTerminate() {
        if (engineStatus == 0) {
            NEGInterface.Release();
            engineStatus = -3;
        }
        super.onTerminate();
    }

    // ------------------------------------------------------------------ config

    /** Copies the config's values into the settings under their own keys. */
    private void loadConfig() {
        String json = readConfigFile(AppCommon.configPaths[AppCommon.variantIndex]);
        if (json != null) {
            applyConfig(json);
            AppConfig.flags = SettingsStore.getInstance().getInt("Logic.Flags", AppConfig.flags);
        }
    }

    /** A config file (e.g. "res/config.json"): the copy last downloaded under MyReader/, else the shipped asset; null when unreadable. */
    public static String readConfigFile(String relativePath) {
        String path = AppCommon.appRootDir + relativePath;
        try (InputStream in = new File(path).exists() ? new FileInputStream(path) : instance.getAssets().open(relativePath)) {
            return new String(readAll(in), java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e("MyReader.Exception", "AppMain.readConfigFile " + relativePath + ": " + e);
            return null;
        }
    }

    /** Downloads a newer config file from the server when its md5 differs, then runs onSuccess. */
    public static void refreshConfigFile(String relativePath, final Runnable onSuccess) {
        String path = AppCommon.appRootDir + relativePath;
        AppCommon.ensureDirExists(AppCommon.getParentDirPath(path));
        AppCommon.downloadWithRedirect(path, relativePath, new AppCommon.ExtendedUpdateCallback() {
            public boolean isForceDownload() { return false; }
            public boolean isUpToDate() { return true; }
            public void onStart() { }
            public void onComplete(boolean isFailed) { }
            public void onSuccess() { onSuccess.run(); }
            public void onFailed() { }
        }, 0);
    }

    static void applyConfig(String json) {
        SettingsStore ss = SettingsStore.getInstance();
        try {
            JSONObject config = new JSONObject(json);
            for (Iterator<String> it = config.keys(); it.hasNext(); ) {
                String key = it.next();
                Object value = config.get(key);
                if (value instanceof Boolean) ss.setBoolean(key, (Boolean) value);
                else if (value instanceof Integer) ss.setInt(key, (Integer) value);
                else if (value instanceof Long) ss.setLong(key, (Long) value);
                else ss.setString(key, String.valueOf(value));
            }
        } catch (Exception e) {
            Log.e("MyReader.Exception", "AppMain.applyConfig: " + e);
        }
    }

    /** Refreshes the config from the server, checked against its md5, and applies it. */
    void updateConfig() {
        refreshConfigFile(AppCommon.configPaths[AppCommon.variantIndex], new Runnable() {
            @Override
            public void run() {
                loadConfig();
            }
        });
    }

    private void updateNetworkState() {
        HttpEngine.setNetworkState(!AppCommon.isNetworkConnected() ? HttpEngine.NetworkState.DISCONNECT
                : AppCommon.isWifiConnected() ? HttpEngine.NetworkState.WIFI_CONNECT : HttpEngine.NetworkState.OTHER_CONNECTED);
    }

    // ------------------------------------------------------------------ engine

    public boolean isReady() {
        return engineStatus == 0;
    }

    /** Starts the engine library; returns engineStatus. */
    public synchronized int startEngine() {
        if (engineStatus == 0) {
            return 0;
        }
        try {
            System.loadLibrary("negengine");
        } catch (Throwable e) {
            Log.e("MyReader.Exception", "AppMain.startEngine: " + e);
            engineStatus = -3;
            return engineStatus;
        }
        int port = NEGInterface.GetFreePort(20480);
        engineStatus = port <= 0 ? -1 : NEGInterface.Init(port, AppCommon.workDir, "");
        if (engineStatus == 0) {
            AppConfig.SERVER = "127.0.0.1:" + port + "/";
            AppConfig.current = AppConfig.SERVER;
        }
        return engineStatus;
    }

    // ------------------------------------------------------------------ activities and device

    public void setCurrentActivity(ActivityEx activity) {
        currentActivity = new WeakReference<>(activity);
    }

    public ActivityEx getCurrentActivity() {
        return currentActivity.get();
    }

    public UUID getDeviceUuid() {
        if (deviceUuid == null) {
            deviceUuid = AppCommon.loadDeviceUuid();
            if (deviceUuid == null) {
                deviceUuid = UUID.randomUUID();
                AppCommon.saveDeviceUuid(deviceUuid);
            }
        }
        return deviceUuid;
    }

    public void reportDeviceInfo() {
        Analytics.recordEvent(null, "Device_Info", "Model", DeviceInfoHelper.getModel(),
                "Os", DeviceInfoHelper.getOsVersion(), "Id", getDeviceUuid().toString());
    }

    public void reportAppUse() {
        SettingsStore ss = SettingsStore.getInstance();
        ss.setString("Logic.AppUseInfo", System.currentTimeMillis() + ";" + ss.getLong("UI.ActiveTimeAmount", 0L));
        Analytics.recordEvent(null, "App_Use", "Info", ss.getString("Logic.AppUseInfo", ""));
    }

    private class ActivityTracker implements ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
        public void onActivityStarted(Activity activity) { }
        public void onActivityResumed(Activity activity) { }
        public void onActivityPaused(Activity activity) { }
        public void onActivityStopped(Activity activity) { }
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        public void onActivityDestroyed(Activity activity) {
            if (currentActivity.get() == activity) currentActivity = new WeakReference<>(null);
        }
    }

    // ------------------------------------------------------------------ caches and databases

    public CachedHttpDispatcher getChapterCache() {
        return chapterCache;
    }

    /** The book library (catalogue) database; db is null when it can't be opened. */
    public static class CacheDb {
        public SQLiteDatabase db;
        public Lock lock = new ReentrantLock();
    }

    /** Opens the catalogue, creating it from the shipped script (res/ClientBookLib.sql) the first time. */
    public synchronized CacheDb getCacheDb() {
        if (cacheDb == null) {
            cacheDb = new CacheDb();
            try {
                File file = new File(AppCommon.clientDbPath);
                boolean exists = file.exists();
                AppCommon.ensureDirExists(file.getParent());
                cacheDb.db = SQLiteDatabase.openOrCreateDatabase(file, null);
                if (!exists) {
                    InputStream in = getAssets().open("res/ClientBookLib.sql");
                    String script = new String(readAll(in), java.nio.charset.StandardCharsets.UTF_8);
                    in.close();
                    cacheDb.db.beginTransaction();
                    for (String statement : script.split(";\\s*\n")) {
                        if (!statement.trim().isEmpty()) cacheDb.db.execSQL(statement);
                    }
                    cacheDb.db.setTransactionSuccessful();
                    cacheDb.db.endTransaction();
                }
            } catch (Exception e) {
                Log.e("MyReader.Exception", "AppMain.getCacheDb: " + e);
                if (cacheDb.db != null) cacheDb.db.close();
                new File(AppCommon.clientDbPath).delete();
                cacheDb.db = null;
            }
        }
        return cacheDb;
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** The app's own database: the shelf and the read progress. */
    private static class ShelfDb extends SQLiteOpenHelper {
        ShelfDb(Context context) {
            super(context, "myreader.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE shelf(name TEXT, author TEXT, engine INT, tag TEXT, origin TEXT, noteUrl TEXT, chapterUrl TEXT,"
                    + " coverUrl TEXT, intro TEXT, latest TEXT, chapterCount INT, updateTime INT, uuid TEXT, PRIMARY KEY(name, author))");
            db.execSQL("CREATE TABLE readinfo(name TEXT, author TEXT, uuid TEXT, source TEXT, chapterIndex INT, percent INT,"
                    + " chapterName TEXT, readTime INT, PRIMARY KEY(name, author))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    // ------------------------------------------------------------------ shelf

    /**
     * The shelf books, sorted by cmp when given, else by the last read time. A shelf CacheItem holds
     * name in filePath, author in fileName, the source tag in title, the source name in publisher,
     * the book page URL in author, the chapter URL in summary, the intro in fileType, the latest
     * chapter in language, the chapter count in width, the engine type in sizeCode and the read
     * chapter index in readProgress.
     */
    public List<AppCommon.CacheItem> getBooks(boolean onlyCached, Comparator<AppCommon.CacheItem> cmp) {
        List<AppCommon.CacheItem> books = new ArrayList<>();
        Cursor c = shelfDb.getReadableDatabase().rawQuery("SELECT s.name, s.author, s.engine, s.tag, s.origin, s.noteUrl, s.chapterUrl,"
                + " s.coverUrl, s.intro, s.latest, s.chapterCount, s.updateTime, s.uuid, r.chapterIndex, r.readTime"
                + " FROM shelf s LEFT JOIN readinfo r ON s.name = r.name AND s.author = r.author", null);
        try {
            while (c.moveToNext()) {
                AppCommon.CacheItem item = new AppCommon.CacheItem();
                item.info = new AppCommon.BookInfo();
                item.info.name = item.filePath = c.getString(0);
                item.info.author = item.fileName = c.getString(1);
                item.sizeCode = c.getInt(2);
                item.title = c.getString(3);
                item.publisher = c.getString(4);
                item.author = c.getString(5);
                item.summary = c.getString(6);
                item.coverUrl = c.getString(7);
                item.fileType = c.getString(8);
                item.language = c.getString(9);
                item.width = item.info.chapterCount = c.getInt(10);
                item.info.uuidKey = c.getString(12);
                item.readProgress = c.isNull(13) ? -1 : c.getInt(13);
                item.lastModified = c.isNull(14) ? c.getLong(11) : Math.max(c.getLong(11), c.getLong(14));
                if (!onlyCached || getBookCache().books.containsKey(buildKey(item.filePath, item.fileName))) {
                    books.add(item);
                }
            }
        } finally {
            c.close();
        }
        Collections.sort(books, cmp != null ? cmp : new Comparator<AppCommon.CacheItem>() {
            @Override
            public int compare(AppCommon.CacheItem a, AppCommon.CacheItem b) {
                return Long.compare(b.lastModified, a.lastModified);
            }
        });
        return books;
    }

    public AppCommon.CacheItem getBookInfo(String name, String author, boolean onlyShelf) {
        for (AppCommon.CacheItem item : getBooks(false, null)) {
            if (TextUtils.equals(item.filePath, name) && TextUtils.equals(item.fileName, author)) {
                return item;
            }
        }
        return null;
    }

    /** Adds a book to the shelf; false when it is already there. */
    public boolean addBookShelfItem(AppCommon.CacheItem item) {
        ContentValues values = shelfValues(item);
        values.put("name", item.filePath);
        values.put("author", item.fileName);
        values.put("updateTime", System.currentTimeMillis());
        return shelfDb.getWritableDatabase().insertWithOnConflict("shelf", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    private static ContentValues shelfValues(AppCommon.CacheItem item) {
        ContentValues values = new ContentValues();
        values.put("engine", item.sizeCode);
        values.put("tag", item.title);
        values.put("origin", item.publisher);
        values.put("noteUrl", item.author);
        values.put("chapterUrl", item.summary);
        values.put("coverUrl", item.coverUrl);
        values.put("intro", item.fileType);
        values.put("latest", item.language);
        values.put("chapterCount", item.width);
        values.put("uuid", item.info != null ? item.info.uuidKey : null);
        return values;
    }

    /** Stores the new source data of a shelf book. */
    public void updateBook(AppCommon.CacheItem item) {
        shelfDb.getWritableDatabase().update("shelf", shelfValues(item), "name=? AND author=?", new String[]{item.filePath, item.fileName});
    }

    /**
     * Stamps a shelf book's update time (the shelf's order) when refresh is set, and stores
     * chapterIndex and percent as its read position when chapterIndex is not -1. Its chapter count
     * and latest chapter come from its source through the shelf (ActBookShelf.refreshBook).
     */
    public void updateBook(final String name, final String author, int chapterIndex, int percent, boolean refresh) {
        if (chapterIndex != -1) {
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("author", author);
            values.put("chapterIndex", chapterIndex);
            values.put("percent", percent);
            values.put("readTime", System.currentTimeMillis());
            SQLiteDatabase db = shelfDb.getWritableDatabase();
            if (db.update("readinfo", values, "name=? AND author=?", new String[]{name, author}) == 0) {
                db.insert("readinfo", null, values);
            }
        }
        if (refresh) {
            ContentValues values = new ContentValues();
            values.put("updateTime", System.currentTimeMillis());
            shelfDb.getWritableDatabase().update("shelf", values, "name=? AND author=?", new String[]{name, author});
        }
    }

    /** Removes a book from the shelf and asks the engine to drop it from its book list; its read progress stays. */
    public void deleteRemoteBook(AppCommon.CacheItem item) {
        SQLiteDatabase db = shelfDb.getWritableDatabase();
        String[] args = {item.filePath, item.fileName};
        db.delete("shelf", "name=? AND author=?", args);
        chapterCache.requestWithFlags(AppHelper.buildUrl("negdeletenovel?book=%s&author=%s&fmt=ztext", AppConfig.SERVER, item.filePath, item.fileName),
                null, false, false, false, 0L, HttpEngine.RequestPriority.HIGH);
    }

    /** Rows {name, author, url} of the catalogue's most read books of the reader's channel tag. */
    public ArrayList<String[]> getRecommendedBooks(boolean isMale) {
        CacheDb db = getCacheDb();
        if (db.db == null) return null;
        ArrayList<String[]> rows = new ArrayList<>();
        db.lock.lock();
        try (Cursor c = db.db.rawQuery("SELECT book.BookName, author.AuthorName FROM book, author, book_tag, tag"
                + " WHERE book.AuthorID = author.AuthorID AND book.BookID = book_tag.BookID AND book_tag.TagID = tag.TagID"
                + " AND tag.Tag = ? ORDER BY book.MonthValue DESC LIMIT 5", new String[]{getString(isMale ? R.string.tag_male : R.string.tag_female)})) {
            while (c.moveToNext()) {
                rows.add(new String[]{c.getString(0), c.getString(1), ""});
            }
        } finally {
            db.lock.unlock();
        }
        return rows;
    }

    // ------------------------------------------------------------------ read progress

    /** The book's source key (uuidKey) as its reader last used it, and its read progress; or null. */
    public AppCommon.BookInfo getReadInfo(String name, String author) {
        try (Cursor c = shelfDb.getReadableDatabase().rawQuery("SELECT uuid, chapterIndex, percent, chapterName, readTime FROM readinfo WHERE name=? AND author=?", new String[]{name, author})) {
            if (!c.moveToFirst()) return null;
            AppCommon.BookInfo info = new AppCommon.BookInfo();
            info.name = name;
            info.author = author;
            info.uuidKey = c.getString(0);
            info.chapterIndex = c.isNull(1) ? -1 : c.getInt(1);
            info.percent = c.isNull(2) ? -1 : c.getInt(2);
            info.chapterName = c.getString(3);
            info.readTime = c.isNull(4) ? -1 : c.getLong(4);
            return info;
        }
    }

    public void insertReadInfo(AppCommon.BookInfo info) {
        ContentValues values = new ContentValues();
        values.put("name", info.name);
        values.put("author", info.author);
        values.put("uuid", info.uuidKey);
        values.put("readTime", System.currentTimeMillis());
        shelfDb.getWritableDatabase().insertWithOnConflict("readinfo", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** Stores the source key, and of the read progress the parts that are set (not -1 / null). */
    public void updateReadInfo(AppCommon.BookInfo info) {
        ContentValues values = new ContentValues();
        if (info.uuidKey != null) values.put("uuid", info.uuidKey);
        if (info.chapterIndex != -1) values.put("chapterIndex", info.chapterIndex);
        if (info.percent != -1) values.put("percent", info.percent);
        if (info.chapterName != null) values.put("chapterName", info.chapterName);
        if (info.readTime != -1) values.put("readTime", info.readTime);
        shelfDb.getWritableDatabase().update("readinfo", values, "name=? AND author=?", new String[]{info.name, info.author});
    }

    // ------------------------------------------------------------------ whole-book caching

    /** A book being cached: progress counts the chapters reported, cachedCount the ones fetched online. */
    public static class BookInfo {
        public String bookName;
        public String author;
        public AtomicInteger progress = new AtomicInteger(0);
        public int chapterCount;
        public int cachedCount;
    }

    public interface BookListener {
        void onBookChanged(BookInfo book);

        void onAdd(BookInfo book);

        void beforeAdd(BookInfo book);
    }

    public static class BookCache {
        public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        public final Map<String, BookInfo> books = new HashMap<>();
        public final List<BookListener> listeners = new CopyOnWriteArrayList<>();
    }

    public BookCache getBookCache() {
        return bookCache;
    }

    public void addListener(BookListener listener) {
        bookCache.listeners.add(listener);
    }

    public void removeListener(BookListener listener) {
        bookCache.listeners.remove(listener);
    }

    public BookInfo getCacheTask(String book, String author) {
        bookCache.lock.readLock().lock();
        try {
            return bookCache.books.get(buildKey(book, author));
        } finally {
            bookCache.lock.readLock().unlock();
        }
    }

    /** The engine begins caching a book from lastCacheIndex. */
    public void setLastIndex(String book, String author, int lastCacheIndex) {
        BookInfo info = new BookInfo();
        info.bookName = book;
        info.author = author;
        info.progress.set(Math.max(lastCacheIndex, 0));
        for (BookListener listener : bookCache.listeners) listener.beforeAdd(info);
        bookCache.lock.writeLock().lock();
        try {
            BookInfo old = bookCache.books.get(buildKey(book, author));
            if (old != null) {
                info.chapterCount = old.chapterCount;
            }
            bookCache.books.put(buildKey(book, author), info);
        } finally {
            bookCache.lock.writeLock().unlock();
        }
        for (BookListener listener : bookCache.listeners) listener.onAdd(info);
    }

    /** The engine ended caching a book. */
    public void finishCache(String book, String author, String error) {
        BookInfo info;
        bookCache.lock.writeLock().lock();
        try {
            info = bookCache.books.remove(buildKey(book, author));
        } finally {
            bookCache.lock.writeLock().unlock();
        }
        if (info != null) {
            for (BookListener listener : bookCache.listeners) listener.onBookChanged(info);
        }
    }

    // ---- content: whole-book caching requests, their progress notices, and the book's cache

    /** One book's caching progress as the notices report it: current of max chapters. */
    public static class BookCacheInfo {
        public String strBookName;
        public String strBookAuthor;
        public AtomicInteger anProgressCurrent = new AtomicInteger(0);
        public int nProgressMax;
    }

    public interface BookCacheNotify {
        void onEnd(BookCacheInfo ci);

        void onProgress(BookCacheInfo ci);
    }

    private final Map<BookCacheNotify, BookListener> cacheNotifies = new HashMap<>();
    /** The engine's caching task id of each book asked for (key buildKey), for CancelTask. */
    private final Map<String, Integer> cacheTaskIds = new HashMap<>();

    private static BookCacheInfo toCacheInfo(BookInfo book) {
        BookCacheInfo ci = new BookCacheInfo();
        ci.strBookName = book.bookName;
        ci.strBookAuthor = book.author == null ? "" : book.author;
        ci.anProgressCurrent.set(book.progress.get());
        ci.nProgressMax = book.chapterCount;
        return ci;
    }

    /** Tells notify of every caching book's progress, and of its end. */
    public void registCacheNotify(final BookCacheNotify notify) {
        BookListener listener = new BookListener() {
            @Override
            public void onBookChanged(BookInfo book) {
                if (getCacheTask(book.bookName, book.author) == book) notify.onProgress(toCacheInfo(book));
                else notify.onEnd(toCacheInfo(book));
            }

            @Override
            public void onAdd(BookInfo book) {
                notify.onProgress(toCacheInfo(book));
            }

            @Override
            public void beforeAdd(BookInfo book) {
            }
        };
        synchronized (cacheNotifies) {
            if (cacheNotifies.containsKey(notify)) return;
            cacheNotifies.put(notify, listener);
        }
        addListener(listener);
    }

    public void unregistCacheNotify(BookCacheNotify notify) {
        BookListener listener;
        synchronized (cacheNotifies) {
            listener = cacheNotifies.remove(notify);
        }
        if (listener != null) removeListener(listener);
    }

    /** Reports the current progress of every book being cached to notify. */
    public void getCacheInfo(BookCacheNotify notify) {
        List<BookInfo> books;
        bookCache.lock.readLock().lock();
        try {
            books = new ArrayList<>(bookCache.books.values());
        } finally {
            bookCache.lock.readLock().unlock();
        }
        for (BookInfo book : books) notify.onProgress(toCacheInfo(book));
    }

    public boolean isBookCaching(String name, String author) {
        return getCacheTask(name, author) != null;
    }

    /**
     * Asks the engine to cache chapters [start, end) of a book (-1: from the first / to the last);
     * the engine then reports through NEGInterface.OnCacheNovel*. Blocks until the engine answers;
     * false when it refuses or the book is already being cached. A shelf book of the Java engine
     * (EngineType 1) is cached by cacheJavaBook.
     */
    public boolean cacheBook(String name, String author, int start, int end) {
        AppCommon.CacheItem book = getBookInfo(name, author, true);
        if (book != null && book.sizeCode == 1 && !isBookCaching(name, author)) return cacheJavaBook(name, author, book.author, start, end);
        if (!isReady() || isBookCaching(name, author)) return false;
        final int[] taskId = {-1};
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        chapterCache.requestWithFlags(AppHelper.buildUrl("negcachenovel?book=%s&author=%s&start=%s&end=%s&fmt=ztext", AppConfig.SERVER,
                name, author == null ? "" : author, start, end), new CachedHttpDispatcher.DispatchCallback() {
            @Override
            public boolean onResult(CachedHttpDispatcher.RequestEntry[] requests, int index, HttpEngine.ErrorCode error, int statusCode, byte[] data, boolean fromCache) {
                byte[] text = error == HttpEngine.ErrorCode.SUCCESS ? AppHelper.inflateWithSizeHeader(data) : null;
                try {
                    if (text != null) taskId[0] = Integer.parseInt(new String(text, java.nio.charset.StandardCharsets.UTF_8).trim());
                } catch (NumberFormatException e) {
                    Log.e("MyReader.Exception", "AppMain.cacheBook: " + e);
                }
                return true;
            }

            @Override
            public void onBatchEnd(CachedHttpDispatcher.RequestEntry[] requests) {
                done.countDown();
            }
        }, false, false, false, 0L, HttpEngine.RequestPriority.HIGH);
        try {
            done.await(30, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return false;
        }
        if (taskId[0] <= 0) return false;
        synchronized (cacheTaskIds) {
            cacheTaskIds.put(buildKey(name, author), taskId[0]);
        }
        return true;
    }

    /**
     * Caches chapters [start, end) of the Java-engine book of page noteUrl from its source
     * (WebBookModel, into BookshelfHelp's chapter files) in the background, reported as the engine
     * reports (NEGInterface.OnCacheNovel*; not online, so nothing goes into the engine's cache).
     */
    private boolean cacheJavaBook(final String name, final String author, String noteUrl, int start, int end) {
        final List<com.lorsalix.myreader.JavaEngine.model.bean.ChapterListBean> chapters = getChapterList(noteUrl);
        final int from = Math.max(start, 0), to = end < 0 ? chapters.size() : Math.min(end, chapters.size());
        NEGInterface.OnCacheNovelBegin(name, author, from);
        new PriorityThread("CacheJavaBookThread") {
            @Override
            public void run() {
                try {
                    for (int i = from; i < to; i++) {
                        com.lorsalix.myreader.JavaEngine.model.bean.ChapterListBean c = chapters.get(i);
                        String text = com.lorsalix.myreader.JavaEngine.model.WebBookModel.getInstance().getBookContent(c, name).blockingFirst().getDurChapterContent();
                        NEGInterface.OnCacheNovelCachePerChapter(name, author, i, c.getDurChapterName(), c.getDurChapterUrl(), text, false, to, (i - from + 1) * 100 / (to - from));
                    }
                } catch (RuntimeException e) {
                    Log.e("MyReader.Exception", "AppMain.cacheJavaBook: " + e);
                } finally {
                    NEGInterface.OnCacheNovelEnd(name, author);
                }
            }
        }.start();
        return true;
    }

    /**
     * Starts caching a book in the background (see cacheBook); without anyNetwork only over WiFi.
     * False when it is not started.
     */
    public boolean addCacheTask(final String name, final String author, final int start, final int end, boolean anyNetwork) {
        if (!isReady() || isBookCaching(name, author) || !(anyNetwork || AppCommon.isWifiConnected())) return false;
        new PriorityThread("CacheBookThread") {
            @Override
            public void run() {
                cacheBook(name, author, start, end);
            }
        }.start();
        return true;
    }

    /** Caches the whole book over WiFi when the setting "cache under WiFi" is on. */
    public void addCachedBook(String name, String author) {
        if (SettingsStore.getInstance().getBoolean("UI.CacheUnderWifi", false)) {
            addCacheTask(name, author, -1, -1, false);
        }
    }

    /** A shelf book got new chapters: it counts as updated now. */
    public void onCacheRequested(String name, String author) {
        updateBook(name, author, -1, 0, true);
    }

    /**
     * Drops a book's cache (item: name in filePath, author in fileName): stops its caching task, and
     * removes its cached chapters and chapter list, from the chapter cache and from the reader's
     * (getCachedHttpDispatcher).
     */
    public void deleteBookCache(AppCommon.CacheItem item) {
        Integer taskId;
        synchronized (cacheTaskIds) {
            taskId = cacheTaskIds.remove(buildKey(item.filePath, item.fileName));
        }
        if (taskId != null && isReady()) NEGInterface.CancelTask(taskId);
        com.lorsalix.myreader.cache.TimeBasedCache store = chapterCache.getCacheStore();
        com.lorsalix.myreader.cache.TimeBasedCache.DbHolder holder = store.getDbHolder();
        List<String> keys = new ArrayList<>();
        holder.dbLock.readLock().lock();
        try (Cursor c = holder.database.rawQuery("SELECT k FROM cache WHERE summary LIKE ?",
                new String[]{AppCommon.concatThree(item.filePath, item.fileName, "%")})) {
            while (c.moveToNext()) keys.add(c.getString(0));
        } finally {
            holder.dbLock.readLock().unlock();
        }
        keys.add(CachedHttpDispatcher.toPath(AppHelper.chapterListRequest(AppConfig.SERVER, item.filePath, item.fileName).url));
        for (String key : keys) store.remove(key);
        com.lorsalix.myreader.HttpDispatcher.TimeBasedCache readCache = getCachedHttpDispatcher().getCache();
        readCache.getCacheDBCtx().rwlock.readLock().lock();
        try (Cursor c = readCache.getCacheDBCtx().db.rawQuery("SELECT k FROM cache WHERE summary LIKE ?",
                new String[]{AppCommon.concatThree(item.filePath, item.fileName, "%")})) {
            while (c.moveToNext()) keys.add(c.getString(0));
        } finally {
            readCache.getCacheDBCtx().rwlock.readLock().unlock();
        }
        for (String key : keys) readCache.delete(key);
    }

    // ---- search (Java engine)
    // Found books and chapter lists of the Java engine, in the app's database (ShelfDb).

    private boolean javaEngineTables;

    private synchronized SQLiteDatabase javaEngineDb() {
        SQLiteDatabase db = shelfDb.getWritableDatabase();
        if (!javaEngineTables) {
            db.execSQL("CREATE TABLE IF NOT EXISTS searchbook(noteUrl TEXT PRIMARY KEY, name TEXT, author TEXT, tag TEXT, kind TEXT,"
                    + " origin TEXT, introduce TEXT, coverUrl TEXT, weight INT, searchTime INT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS chapterlist(noteUrl TEXT, durChapterIndex INT, durChapterUrl TEXT,"
                    + " durChapterName TEXT, tag TEXT, PRIMARY KEY(noteUrl, durChapterIndex))");
            javaEngineTables = true;
        }
        return db;
    }

    /** Keeps the books a source found (one row a book page, the newest wins). */
    public void cacheSearchBooks(List<com.lorsalix.myreader.JavaEngine.model.bean.SearchBookBean> books) {
        SQLiteDatabase db = javaEngineDb();
        db.beginTransaction();
        try {
            for (com.lorsalix.myreader.JavaEngine.model.bean.SearchBookBean book : books) {
                ContentValues values = new ContentValues();
                values.put("noteUrl", book.getNoteUrl());
                values.put("name", book.getName());
                values.put("author", book.getAuthor());
                values.put("tag", book.getTag());
                values.put("kind", book.getKind());
                values.put("origin", book.getOrigin());
                values.put("introduce", book.getIntroduce());
                values.put("coverUrl", book.getCoverUrl());
                values.put("weight", book.getWeight());
                values.put("searchTime", book.getSearchTime());
                db.insertWithOnConflict("searchbook", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void cleanSearchBooks() {
        javaEngineDb().delete("searchbook", null, null);
    }

    /** The kept books of that name (and author, when one is given), one a source (a list the caller may change). */
    public List<com.lorsalix.myreader.JavaEngine.model.bean.SearchBookBean> getSearchBooks(String name, String author) {
        List<com.lorsalix.myreader.JavaEngine.model.bean.SearchBookBean> books = new ArrayList<>();
        try (Cursor c = javaEngineDb().rawQuery("SELECT noteUrl, name, author, tag, kind, origin, introduce, coverUrl, weight, searchTime"
                + " FROM searchbook WHERE name=? AND (?='' OR author=?) ORDER BY weight", new String[]{name, author == null ? "" : author, author == null ? "" : author})) {
            while (c.moveToNext()) {
                com.lorsalix.myreader.JavaEngine.model.bean.SearchBookBean book = new com.lorsalix.myreader.JavaEngine.model.bean.SearchBookBean();
                book.setNoteUrl(c.getString(0));
                book.setName(c.getString(1));
                book.setAuthor(c.getString(2));
                book.setTag(c.getString(3));
                book.setKind(c.getString(4));
                book.setOrigin(c.getString(5));
                book.setIntroduce(c.getString(6));
                book.setCoverUrl(c.getString(7));
                book.setWeight(c.getInt(8));
                book.setSearchTime(c.getInt(9));
                books.add(book);
            }
        }
        return books;
    }

    /** Stores chapter lists, each book's (noteUrl) replacing what was kept for it. */
    public void saveChapterList(List<com.lorsalix.myreader.JavaEngine.model.bean.ChapterListBean> chapters) {
        if (chapters == null) return;
        SQLiteDatabase db = javaEngineDb();
        db.beginTransaction();
        try {
            java.util.Set<String> cleared = new java.util.HashSet<>();
            for (com.lorsalix.myreader.JavaEngine.model.bean.ChapterListBean chapter : chapters) {
                if (cleared.add(chapter.getNoteUrl())) {
                    db.delete("chapterlist", "noteUrl=?", new String[]{chapter.getNoteUrl()});
                }
                ContentValues values = new ContentValues();
                values.put("noteUrl", chapter.getNoteUrl());
                values.put("durChapterIndex", chapter.getDurChapterIndex());
                values.put("durChapterUrl", chapter.getDurChapterUrl());
                values.put("durChapterName", chapter.getDurChapterName());
                values.put("tag", chapter.getTag());
                db.insertWithOnConflict("chapterlist", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The stored chapter list of the book page noteUrl, in chapter order (empty when none). */
    public List<com.lorsalix.myreader.JavaEngine.model.bean.ChapterListBean> getChapterList(String noteUrl) {
        List<com.lorsalix.myreader.JavaEngine.model.bean.ChapterListBean> chapters = new ArrayList<>();
        try (Cursor c = javaEngineDb().rawQuery("SELECT noteUrl, durChapterIndex, durChapterUrl, durChapterName, tag FROM chapterlist"
                + " WHERE noteUrl=? ORDER BY durChapterIndex", new String[]{String.valueOf(noteUrl)})) {
            while (c.moveToNext()) {
                chapters.add(new com.lorsalix.myreader.JavaEngine.model.bean.ChapterListBean(c.getString(0), c.getInt(1), c.getString(2), c.getString(3), c.getString(4)));
            }
        }
        return chapters;
    }

    public void deleteChapterList(String noteUrl) {
        javaEngineDb().delete("chapterlist", "noteUrl=?", new String[]{String.valueOf(noteUrl)});
    }

    // ---- reader

    private com.lorsalix.myreader.HttpDispatcher.CachedHttpDispatcher readerDispatcher;

    /** The reader's request stack (HttpDispatcher/*) with its own chapter cache, opened on first use. */
    public synchronized com.lorsalix.myreader.HttpDispatcher.CachedHttpDispatcher getCachedHttpDispatcher() {
        if (readerDispatcher == null) {
            com.lorsalix.myreader.HttpDispatcher.CachedHttpDispatcher.Desc desc = new com.lorsalix.myreader.HttpDispatcher.CachedHttpDispatcher.Desc();
            AppCommon.ensureDirExists(AppCommon.workDir);
            desc.strCacheDBName = AppCommon.workDir + "readcache.db";
            readerDispatcher = new com.lorsalix.myreader.HttpDispatcher.CachedHttpDispatcher();
            readerDispatcher.initialize(desc);
        }
        return readerDispatcher;
    }

    // ---- settings (share, notices, account sync, cache rows of ActSetting)

    private final android.os.Handler noticeHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private int startedActivities;

    /** The scheduler's ticks: checkShareDialogs when the app comes to the front, pauseActiveTimer when it leaves, checkAndShowDialogs (and the page's onPageReady) every 10 s between; the QR code and the profile's auto sync at start. */
    private void startNoticeTicks() {
        final Runnable tick = new Runnable() {
            @Override
            public void run() {
                com.lorsalix.myreader.Driver.NoticeDialogScheduler.checkAndShowDialogs();
                ActivityEx page = getCurrentActivity();
                if (page != null) page.onPageReady();
                noticeHandler.postDelayed(this, 10000);
            }
        };
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            public void onActivityStarted(Activity activity) {
                if (startedActivities++ == 0) {
                    com.lorsalix.myreader.Driver.NoticeDialogScheduler.checkShareDialogs();
                    noticeHandler.postDelayed(tick, 10000);
                }
            }
            public void onActivityResumed(Activity activity) { }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) {
                if (startedActivities > 0 && --startedActivities == 0) {
                    noticeHandler.removeCallbacks(tick);
                    com.lorsalix.myreader.Driver.NoticeDialogScheduler.pauseActiveTimer();
                }
            }
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            public void onActivityDestroyed(Activity activity) { }
        });
        new PriorityThread("QRCodeUpdateThread") {
            @Override
            public void run() {
                com.lorsalix.myreader.Driver.ShareDriver.updateQRCode();
            }
        }.start();
        com.lorsalix.myreader.Driver.AccountManager account = com.lorsalix.myreader.Driver.AccountManager.getInstance();
        if (account.isSignedIn() && SettingsStore.getInstance().getBoolean("UI.AutoSyncReadProgress", false)) {
            account.startAutoSync();
        }
    }

    /** The read positions of the readinfo table (book, author, chapter name, read time), for the account's profile. */
    public List<com.lorsalix.myreader.Driver.AccountManager.ProfileEntry> getReadRecords() {
        List<com.lorsalix.myreader.Driver.AccountManager.ProfileEntry> list = new ArrayList<>();
        try (Cursor c = shelfDb.getReadableDatabase().rawQuery("SELECT name, author, chapterName, readTime FROM readinfo", null)) {
            while (c.moveToNext()) {
                com.lorsalix.myreader.Driver.AccountManager.ProfileEntry e = new com.lorsalix.myreader.Driver.AccountManager.ProfileEntry();
                e.bookName = c.getString(0);
                e.bookAuthor = c.getString(1);
                e.title = e.bookName;
                e.chapterName = c.getString(2);
                e.readTime = c.isNull(3) ? 0 : c.getLong(3);
                list.add(e);
            }
        }
        return list;
    }
}
