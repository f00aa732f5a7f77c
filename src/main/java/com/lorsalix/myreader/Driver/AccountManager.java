package com.lorsalix.myreader.Driver;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppConfig;
import com.lorsalix.myreader.AppHelper;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.core.PriorityThread;
import com.lorsalix.myreader.core.SettingsStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The reader's cloud account: sign up, sign in, change password, sign out, and the reading profile
 * (the books read and the read progress of each) kept in sync with the account server.
 * The server is the config's base URL (Logic.BaseUrl): POST account/signup, account/signin and
 * account/passwd with the form fields a (account), p (password) and np (new password) answer the
 * name of an AccountResult; account/profile?a=&p= answers "OK" and the profile as JSON (a GET), or
 * stores the zlib-deflated JSON profile of its body (a POST) and answers "OK".
 * The account and password are kept in the settings (AccMgr.Account, AccMgr.Password).
 */
public class AccountManager {
    /** The zlib level (0..9) of the uploaded profile. */
    public static int compressionLevel = 6;

    public enum AccountResult {
        OK,
        ERROR_PARAM,
        ERROR_ACCOUNT_ILLEGAL,
        ERROR_PASSWORD_ILLEGAL,
        ERROR_EXIST,
        ERROR_NOTEXIST,
        ERROR_PASSWORD,
        ERROR_HAVENOTSIGNIN,
        ERROR_NETWORKBAD,
        ERROR_UNKNOWN
    }

    /** One book of the profile (getProfiles) or its read position (getReadProgress). */
    public static class ProfileEntry {
        public String bookName;
        public String bookAuthor;
        public String chapterName;
        public String title;
        public long readTime;
        public long updateTime;
        public int engineType;
        public String coverUrl;
        public String noteUrl;
        public String origin;
        public String tag;
        public String sourceExtra;
        /** A deleted book stays as a mark, so the deletion reaches the server and other devices. */
        public boolean deleted;
    }

    public static class Profile {
        Map<String, ProfileEntry> profiles = new HashMap<>();
        Map<String, ProfileEntry> progress = new HashMap<>();

        /** The books of the profile, by AppMain.buildKey(name, author), without the deleted ones. */
        public synchronized Map<String, ProfileEntry> getProfiles() {
            Map<String, ProfileEntry> map = new HashMap<>();
            for (Map.Entry<String, ProfileEntry> e : profiles.entrySet()) {
                if (!e.getValue().deleted) map.put(e.getKey(), e.getValue());
            }
            return map;
        }

        /** The read positions, by the same keys. */
        public synchronized Map<String, ProfileEntry> getReadProgress() {
            return new HashMap<>(progress);
        }

        /** Takes from other each entry that is newer than this profile's. */
        synchronized void merge(Profile other) {
            if (other == null || other.profiles == null || other.progress == null) return;
            for (ProfileEntry e : other.profiles.values()) {
                String key = AppMain.buildKey(e.bookName, e.bookAuthor);
                ProfileEntry mine = profiles.get(key);
                if (mine == null || e.updateTime > mine.updateTime) profiles.put(key, e);
            }
            for (ProfileEntry e : other.progress.values()) {
                String key = AppMain.buildKey(e.bookName, e.bookAuthor);
                ProfileEntry mine = progress.get(key);
                if (mine == null || e.readTime > mine.readTime) progress.put(key, e);
            }
        }
    }

    private static AccountManager instance;
    private static final MediaType BINARY = MediaType.parse("application/octet-stream");
    private final OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS).build();
    private Profile profile;
    private PriorityThread autoSyncThread;
    /** The pause between two automatic syncs. */
    static long autoSyncInterval = 5 * 60 * 1000L;

    public static synchronized AccountManager getInstance() {
        if (instance == null) instance = new AccountManager();
        return instance;
    }

    public boolean isSignedIn() {
        return SettingsStore.getInstance().getBoolean("AccMgr.SignedIn", false);
    }

    public String getAccount() {
        return SettingsStore.getInstance().getString("AccMgr.Account", "");
    }

    public String getPassword() {
        return SettingsStore.getInstance().getString("AccMgr.Password", "");
    }

    // ------------------------------------------------------------------ account

    public AccountResult signUp(String account, String password) {
        AccountResult check = checkInput(account, password);
        if (check != AccountResult.OK) return check;
        if (!account.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return AccountResult.ERROR_ACCOUNT_ILLEGAL;
        return post("account/signup", account, password, null);
    }

    public AccountResult signIn(String account, String password) {
        AccountResult check = checkInput(account, password);
        if (check != AccountResult.OK) return check;
        AccountResult result = post("account/signin", account, password, null);
        if (result == AccountResult.OK) {
            SettingsStore ss = SettingsStore.getInstance();
            if (!TextUtils.equals(getAccount(), account)) {
                synchronized (this) {
                    profile = null;
                }
                new File(profilePath()).delete();
            }
            ss.setString("AccMgr.Account", account);
            ss.setString("AccMgr.Password", password);
            ss.setBoolean("AccMgr.SignedIn", true);
        }
        return result;
    }

    public AccountResult changePassword(String newPassword) {
        if (!isSignedIn()) return AccountResult.ERROR_HAVENOTSIGNIN;
        AccountResult check = checkInput(getAccount(), newPassword);
        if (check != AccountResult.OK) return check;
        AccountResult result = post("account/passwd", getAccount(), getPassword(), newPassword);
        if (result == AccountResult.OK) {
            SettingsStore.getInstance().setString("AccMgr.Password", newPassword);
        }
        return result;
    }

    public void signOut() {
        stopAutoSync();
        SettingsStore ss = SettingsStore.getInstance();
        ss.setBoolean("AccMgr.SignedIn", false);
        ss.setString("AccMgr.Password", "");
        synchronized (this) {
            profile = null;
        }
        new File(profilePath()).delete();
    }

    /** Empty fields are ERROR_PARAM; a password of other than 6 to 16 characters is ERROR_PASSWORD_ILLEGAL. */
    private static AccountResult checkInput(String account, String password) {
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) return AccountResult.ERROR_PARAM;
        if (password.length() < 6 || password.length() > 16) return AccountResult.ERROR_PASSWORD_ILLEGAL;
        return AccountResult.OK;
    }

    private AccountResult post(String path, String account, String password, String newPassword) {
        FormBody.Builder form = new FormBody.Builder().add("a", account).add("p", password);
        if (newPassword != null) form.add("np", newPassword);
        try (Response response = client.newCall(new Request.Builder().url(AppConfig.getBaseUrl() + path).post(form.build()).build()).execute()) {
            if (!response.isSuccessful()) return AccountResult.ERROR_NETWORKBAD;
            return parseResult(response.body().string());
        } catch (Exception e) {
            Log.e("MyReader.Exception", "AccountManager." + path + ": " + e);
            return AccountResult.ERROR_NETWORKBAD;
        }
    }

    static AccountResult parseResult(String reply) {
        String name = reply == null ? "" : reply.trim();
        int eol = name.indexOf('\n');
        if (eol >= 0) name = name.substring(0, eol).trim();
        for (AccountResult r : AccountResult.values()) {
            if (r.name().equals(name)) return r;
        }
        return AccountResult.ERROR_UNKNOWN;
    }

    // ------------------------------------------------------------------ profile

    /** The profile as last synced, with the shelf's books and read positions; null while signed out. */
    public synchronized Profile getProfile() {
        if (!isSignedIn()) return null;
        if (profile == null) {
            profile = loadProfile();
        }
        profile.merge(localProfile());
        return profile;
    }

    /** Marks the book deleted from the profile; false when the profile does not hold it. */
    public synchronized boolean markProfileDeleted(String bookName, String bookAuthor) {
        Profile p = getProfile();
        if (p == null) return false;
        String key = AppMain.buildKey(bookName, bookAuthor);
        synchronized (p) {
            ProfileEntry entry = p.profiles.get(key);
            if (entry == null || entry.deleted) return false;
            entry.deleted = true;
            entry.updateTime = System.currentTimeMillis();
            p.progress.remove(key);
        }
        saveProfile(p);
        return true;
    }

    /** Merges the server's profile into this device's and sends the result back. */
    public AccountResult syncProfile() {
        if (!isSignedIn()) return AccountResult.ERROR_HAVENOTSIGNIN;
        String url = HttpUrl.get(AppConfig.getBaseUrl() + "account/profile").newBuilder()
                .addQueryParameter("a", getAccount()).addQueryParameter("p", getPassword()).build().toString();
        Profile remote;
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) return AccountResult.ERROR_NETWORKBAD;
            String reply = response.body().string();
            AccountResult result = parseResult(reply);
            if (result != AccountResult.OK) return result;
            int eol = reply.indexOf('\n');
            remote = eol < 0 ? null : new Gson().fromJson(reply.substring(eol + 1), Profile.class);
        } catch (Exception e) {
            Log.e("MyReader.Exception", "AccountManager.syncProfile: " + e);
            return AccountResult.ERROR_NETWORKBAD;
        }
        Profile merged;
        synchronized (this) {
            merged = getProfile();
            if (merged == null) return AccountResult.ERROR_HAVENOTSIGNIN;
            merged.merge(remote);
            saveProfile(merged);
        }
        String json;
        synchronized (merged) {
            json = new Gson().toJson(merged);
        }
        byte[] body = AppHelper.deflate(json.getBytes(StandardCharsets.UTF_8), Math.min(Math.max(0, compressionLevel), 9));
        try (Response response = client.newCall(new Request.Builder().url(url).post(RequestBody.create(BINARY, body)).build()).execute()) {
            return response.isSuccessful() ? parseResult(response.body().string()) : AccountResult.ERROR_NETWORKBAD;
        } catch (Exception e) {
            Log.e("MyReader.Exception", "AccountManager.syncProfile: " + e);
            return AccountResult.ERROR_NETWORKBAD;
        }
    }

    public static void syncProfileInBackground() {
        new PriorityThread("AccSyncProfileThread") {
            @Override
            public void run() {
                getInstance().syncProfile();
            }
        }.start();
    }

    /** Syncs the profile now and then every autoSyncInterval while signed in, until stopAutoSync. */
    public synchronized void startAutoSync() {
        if (autoSyncThread != null) return;
        autoSyncThread = new PriorityThread("AccAutoSyncThread") {
            @Override
            public void run() {
                while (!isInterrupted() && isSignedIn()) {
                    syncProfile();
                    try {
                        sleep(autoSyncInterval);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                synchronized (AccountManager.this) {
                    if (autoSyncThread == this) autoSyncThread = null;
                }
            }
        };
        autoSyncThread.start();
    }

    public synchronized void stopAutoSync() {
        if (autoSyncThread != null) {
            autoSyncThread.interrupt();
            autoSyncThread = null;
        }
    }

    /** The shelf's books and the read positions of this device, as a profile. */
    private static Profile localProfile() {
        Profile local = new Profile();
        AppMain appMain = AppMain.getInstance();
        for (AppCommon.CacheItem item : appMain.getBooks(false, null)) {
            ProfileEntry e = new ProfileEntry();
            e.bookName = item.filePath;
            e.bookAuthor = item.fileName;
            e.title = item.filePath;
            e.engineType = item.sizeCode;
            e.tag = item.title;
            e.origin = item.publisher;
            e.noteUrl = item.author;
            e.coverUrl = item.coverUrl;
            e.sourceExtra = item.info != null ? item.info.uuidKey : null;
            e.updateTime = item.lastModified;
            local.profiles.put(AppMain.buildKey(e.bookName, e.bookAuthor), e);
        }
        for (ProfileEntry read : appMain.getReadRecords()) {
            String key = AppMain.buildKey(read.bookName, read.bookAuthor);
            ProfileEntry book = local.profiles.get(key);
            if (book != null) {
                read.title = book.title;
                read.engineType = book.engineType;
                read.tag = book.tag;
                read.origin = book.origin;
                read.noteUrl = book.noteUrl;
                read.coverUrl = book.coverUrl;
                read.sourceExtra = book.sourceExtra;
            }
            read.updateTime = read.readTime;
            local.progress.put(key, read);
        }
        return local;
    }

    private static String profilePath() {
        return AppCommon.workDir + "profile.json";
    }

    private static Profile loadProfile() {
        File file = new File(profilePath());
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                byte[] data = new byte[(int) file.length()];
                int n = 0;
                for (int k; n < data.length && (k = in.read(data, n, data.length - n)) > 0; ) n += k;
                Profile p = new Gson().fromJson(new String(data, 0, n, StandardCharsets.UTF_8), Profile.class);
                if (p != null) {
                    if (p.profiles == null) p.profiles = new HashMap<>();
                    if (p.progress == null) p.progress = new HashMap<>();
                    return p;
                }
            } catch (Exception e) {
                Log.e("MyReader.Exception", "AccountManager.loadProfile: " + e);
            }
        }
        return new Profile();
    }

    private static void saveProfile(Profile p) {
        AppCommon.ensureDirExists(AppCommon.workDir);
        String json;
        synchronized (p) {
            json = new Gson().toJson(p);
        }
        try (FileOutputStream out = new FileOutputStream(profilePath())) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e("MyReader.Exception", "AccountManager.saveProfile: " + e);
        }
    }
}
