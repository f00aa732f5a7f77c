package com.lorsalix.myreader;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.lorsalix.myreader.Act.ActBookRead;
import com.lorsalix.myreader.Act.ActWebBrowser;
import com.lorsalix.myreader.cache.CachedHttpDispatcher;
import com.lorsalix.myreader.cache.HttpEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Static helpers of the app: device, navigation, network and the engine's request format.
 */
public class AppHelper {
    private static OkHttpClient httpClient;

    // ------------------------------------------------------------------ app and device

    public static String getHomePackageName() {
        return AppCommon.getDefaultLauncherPackage(AppMain.getInstance());
    }

    public static void exitApp(int code) {
        Activity activity = AppMain.getInstance().getCurrentActivity();
        if (activity != null) {
            activity.finish();
        }
        Log.i("MyReader", "exitApp(" + code + ")");
        if (code != 0) {
            Process.killProcess(Process.myPid());
        }
    }

    /** True when the external storage has at least bytes free. */
    public static boolean hasEnoughStorage(long bytes) {
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            return stat.getAvailableBytes() >= bytes;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isTablet() {
        return (AppMain.getInstance().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** True on devices whose system bars hide in full-screen reading (no navigation keys on screen). */
    public static boolean isFsModel() {
        return !isTablet();
    }

    public static String currentTimeString() {
        return formatTime(System.currentTimeMillis());
    }

    public static String formatTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    /** Appends a line to MyReader/debug.log when the "debug" marker file exists. */
    public static void writeDebugLog(String level, String function, String message) {
        if (!new File(AppCommon.appRootDir + "debug").exists()) {
            return;
        }
        try (RandomAccessFile file = new RandomAccessFile(AppCommon.appRootDir + "debug.log", "rw")) {
            file.seek(file.length());
            file.write((currentTimeString() + " " + level + " " + function + " " + message + "\n").getBytes("UTF-8"));
        } catch (Exception e) {
            Log.e("MyReader.Exception", "writeDebugLog: " + e);
        }
    }

    public static void reloadActivity(Activity activity) {
        activity.recreate();
    }

    public static void copyToClipboard(String label, String text) {
        ClipboardManager cm = (ClipboardManager) AppMain.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    /** Copies the asset (a file, or a folder with its files) into destDir. */
    public static boolean copyAssetsDir(Context context, String asset, String destDir) {
        try {
            String[] children = context.getAssets().list(asset);
            if (children != null && children.length > 0) {
                for (String child : children) {
                    copyAssetsDir(context, asset + "/" + child, destDir + new File(asset).getName() + "/");
                }
                return true;
            }
            AppCommon.ensureDirExists(destDir);
            try (InputStream in = context.getAssets().open(asset);
                 FileOutputStream out = new FileOutputStream(destDir + new File(asset).getName())) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            Log.e("MyReader.Exception", "copyAssetsDir: " + e);
            return false;
        }
    }

    // ------------------------------------------------------------------ navigation

    public static void openBrowser(Activity activity, String url) {
        Intent intent = new Intent(activity, ActWebBrowser.class);
        intent.putExtra("Url", url);
        intent.putExtra("Name", "");
        activity.startActivity(intent);
    }

    /** Opens the reader at the book's saved position. */
    public static void openBookRead(Activity activity, String name, String author) {
        AppCommon.CacheItem item = AppMain.getInstance().getBookInfo(name, author, true);
        Intent intent = new Intent(activity, ActBookRead.class);
        intent.putExtra("BookName", name);
        intent.putExtra("BookAuthor", author);
        intent.putExtra("EngineType", item != null ? item.sizeCode : 0);
        activity.startActivity(intent);
    }

    public static void openMarket(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppCommon.storeUrls[AppCommon.variantIndex]));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            openBrowser(activity, AppCommon.storeUrls[AppCommon.variantIndex]);
        }
    }

    public static void installApk(Context context, String path) throws FileNotFoundException {
        File file = new File(path);
        if (!file.exists()) {
            throw new FileNotFoundException(path);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(android.support.v4.content.FileProvider.getUriForFile(context,
                context.getPackageName() + ".fileprovider", file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    // ------------------------------------------------------------------ network

    /** True when a network is up; shows the no-network toast when not and showToast is set. */
    public static boolean checkNetwork(boolean showToast) {
        boolean connected = AppCommon.isNetworkConnected();
        if (!connected && showToast) {
            AppCommon.showToast(R.string.toast_network_unavailable);
        }
        return connected;
    }

    public static Call httpGetResponse(String url) {
        synchronized (AppHelper.class) {
            if (httpClient == null) httpClient = new OkHttpClient();
        }
        return httpClient.newCall(new Request.Builder().url(url).build());
    }

    public static String urlDecode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    /** Fills each %s of fmt with its argument, URL-encoded, after the server prefix ("host:port/"). */
    public static CachedHttpDispatcher.RequestEntry buildUrl(String fmt, String server, Object... args) {
        Object[] encoded = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            try {
                encoded[i] = URLEncoder.encode(String.valueOf(args[i]), "UTF-8");
            } catch (Exception e) {
                encoded[i] = args[i];
            }
        }
        return new CachedHttpDispatcher.RequestEntry(server + String.format(fmt, encoded));
    }

    /** The engine's "ztext": a 4-byte length, then zlib-deflated text. Returns the inflated bytes, or null. */
    public static byte[] inflateWithSizeHeader(byte[] data) {
        if (data == null || data.length < 4) {
            return null;
        }
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data, 4, data.length - 4);
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, data.length * 4));
            byte[] buffer = new byte[8192];
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    return null;
                }
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            inflater.end();
        }
    }

    public static byte[] deflate(byte[] data, int level) {
        Deflater deflater = new Deflater(level);
        try {
            deflater.setInput(data);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            while (!deflater.finished()) {
                out.write(buffer, 0, deflater.deflate(buffer));
            }
            return out.toByteArray();
        } finally {
            deflater.end();
        }
    }

    /** Keeps SQLite's temporary files in the app's work folder. */
    public static void setTempDirectory(SQLiteDatabase db) {
        try {
            AppCommon.ensureDirExists(AppCommon.workDir);
            db.execSQL("PRAGMA temp_store = FILE");
        } catch (Exception e) {
            Log.e("MyReader.Exception", "setTempDirectory: " + e);
        }
    }

    // ---- content: chapter lists and covers from the engine

    /** How long a chapter list stays in the cache: new chapters show within an hour. */
    public static final long CHAPTER_LIST_TTL = 3600 * 1000L;

    public static abstract class ChapterListCallback {
        /** The request is over (after the list or the error). */
        public void onFinish() {
        }

        public void onError(HttpEngine.ErrorCode err, int statusCode) {
        }

        /** The chapters as (name, url) pairs; fromCache tells a cached list from a fetched one. */
        public abstract void onChapterList(CachedHttpDispatcher.RequestEntry request, ArrayList<Pair<String, String>> chapterList, boolean fromCache);
    }

    public static abstract class CoverCallback {
        /** The cover, or null when there is none; fromCache calls come on the caller's thread. */
        public abstract void onCover(Bitmap bitmap, boolean fromCache);
    }

    /** The engine's chapter list request of a book (no author parameter when the author is empty). */
    public static CachedHttpDispatcher.RequestEntry chapterListRequest(String server, String book, String author) {
        CachedHttpDispatcher.RequestEntry request = TextUtils.isEmpty(author) ? buildUrl("negchapterlist?book=%s&fmt=ztext", server, book)
                : buildUrl("negchapterlist?book=%s&author=%s&fmt=ztext", server, book, author);
        request.hostName = server.substring(0, Math.max(server.indexOf('/'), 0));
        return request;
    }

    /**
     * Loads a book's chapter list ("count" then count x (name, url) lines) from the cache when
     * tryCache is set, else (or when none is cached) from the engine, and caches what the engine
     * sends. adjust tells that the caller matches its reading position in the list it gets (a source
     * switch); the request is the same either way. Returns the dispatcher's request id.
     */
    public static int loadChapterList(String server, String book, String author, final ChapterListCallback callback,
                                      boolean adjust, boolean tryCache, HttpEngine.RequestPriority priority) {
        return AppMain.getInstance().getChapterCache().requestWithFlags(chapterListRequest(server, book, author), new CachedHttpDispatcher.DispatchCallback() {
            @Override
            public boolean onResult(CachedHttpDispatcher.RequestEntry[] requests, int index, HttpEngine.ErrorCode error, int statusCode, byte[] data, boolean fromCache) {
                ArrayList<Pair<String, String>> chapters = error == HttpEngine.ErrorCode.SUCCESS ? parseChapterList(data) : null;
                if (chapters == null) {
                    if (fromCache) return false;
                    callback.onError(error == HttpEngine.ErrorCode.SUCCESS ? HttpEngine.ErrorCode.FAIL_EXCEPTION : error, statusCode);
                    return false;
                }
                callback.onChapterList(requests[index], chapters, fromCache);
                return true;
            }

            @Override
            public void onBatchEnd(CachedHttpDispatcher.RequestEntry[] requests) {
                callback.onFinish();
            }
        }, tryCache, true, false, CHAPTER_LIST_TTL, priority);
    }

    /** The (name, url) pairs of a ztext chapter list, or null when it does not parse. */
    static ArrayList<Pair<String, String>> parseChapterList(byte[] data) {
        byte[] text = inflateWithSizeHeader(data);
        if (text == null) return null;
        String[] lines = new String(text, java.nio.charset.StandardCharsets.UTF_8).split("\n", -1);
        try {
            int count = Integer.parseInt(lines[0].trim());
            if (count < 0 || lines.length < 1 + 2 * count) return null;
            ArrayList<Pair<String, String>> chapters = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                chapters.add(new Pair<>(lines[1 + 2 * i], lines[2 + 2 * i]));
            }
            return chapters;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Loads a book's cover (a PNG from the engine's negcover), cached for ttl ms (-1: for good). */
    public static int loadBookCover(String name, String author, final CoverCallback callback, long ttl, HttpEngine.RequestPriority priority) {
        CachedHttpDispatcher.RequestEntry request = TextUtils.isEmpty(author) ? buildUrl("negcover?book=%s", AppConfig.SERVER, name)
                : buildUrl("negcover?book=%s&author=%s", AppConfig.SERVER, name, author);
        return AppMain.getInstance().getChapterCache().requestWithFlags(request, new CachedHttpDispatcher.DispatchCallback() {
            @Override
            public boolean onResult(CachedHttpDispatcher.RequestEntry[] requests, int index, HttpEngine.ErrorCode error, int statusCode, byte[] data, boolean fromCache) {
                Bitmap bitmap = error == HttpEngine.ErrorCode.SUCCESS && data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
                if (bitmap == null && fromCache) return false;
                callback.onCover(bitmap, fromCache);
                return bitmap != null;
            }
        }, true, true, false, ttl, priority);
    }

    // ---- search
    /**
     * True when the book may not be shown: its name (or "name/author") is a line of the setting
     * "Logic.ForbiddenBooks" (from the config). With an activity it also says so in a notice.
     */
    public static boolean showBookForbidDialog(String name, String author, com.lorsalix.myreader.Act.ActivityEx activity) {
        String list = com.lorsalix.myreader.core.SettingsStore.getInstance().getString("Logic.ForbiddenBooks", "");
        boolean forbidden = false;
        for (String line : list.split("\n")) {
            if (!line.isEmpty() && (line.equals(name) || line.equals(name + "/" + author))) {
                forbidden = true;
            }
        }
        if (forbidden && activity != null) {
            final com.lorsalix.myreader.Act.ActivityEx act = activity;
            final String text = act.getString(R.string.dlg_book_forbidden, name);
            com.lorsalix.myreader.b.NoticeDialog.NoticeDialogBuilder builder = new com.lorsalix.myreader.b.NoticeDialog.NoticeDialogBuilder();
            builder.context = act;
            builder.themeResId = R.style.DialogThemeDefault;
            builder.factory = new com.lorsalix.myreader.b.NoticeDialog.NoticeDialogFactory() {
                @Override
                public android.view.View createView(final com.lorsalix.myreader.b.NoticeDialog dialog) {
                    android.view.View view = android.view.LayoutInflater.from(act).inflate(R.layout.dialog_notice, null);
                    ((android.widget.TextView) view.findViewById(R.id.tvNoticeText)).setText(text);
                    view.findViewById(R.id.btnCancel).setVisibility(android.view.View.GONE);
                    view.findViewById(R.id.btnOK).setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(android.view.View v) {
                            dialog.dismiss();
                        }
                    });
                    return view;
                }
            };
            new com.lorsalix.myreader.b.NoticeDialog(builder).show();
        }
        return forbidden;
    }

    /** Shows the cover at url in view, the default cover until it is there. */
    public static void loadCoverWithGlide(com.bumptech.glide.RequestManager glide, String url, android.widget.ImageView view) {
        glide.load(url).placeholder(R.mipmap.ic_default_novel_cover).error(R.mipmap.ic_default_novel_cover).into(view);
    }

    // ---- settings

    /** Signs in with the account and, when that succeeds, syncs the account's reading profile (the book catalog). */
    public static com.lorsalix.myreader.Driver.AccountManager.AccountResult signInAndSyncProfile(String account, String password) {
        com.lorsalix.myreader.Driver.AccountManager manager = com.lorsalix.myreader.Driver.AccountManager.getInstance();
        com.lorsalix.myreader.Driver.AccountManager.AccountResult result = manager.signIn(account, password);
        if (result == com.lorsalix.myreader.Driver.AccountManager.AccountResult.OK) {
            manager.syncProfile();
        }
        return result;
    }
}
