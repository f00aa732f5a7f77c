/*
 * Static helpers and shared types for a reader app. Device UUID handling reads from two files and
 * then a settings entry in that order, and saveDeviceUuid writes all three. File updates run
 * through downloadWithRedirect, which applies an optional cool-down and then calls
 * updateFileFromUrl against the configured base URL, with a second attempt on a fixed storage
 * host. updateFileFromUrl compares MD5 sidecars, downloads to a temp file, verifies it and swaps
 * it in, driving an UpdateCallback along the way. Size formatting, hex conversion, byte-array line
 * readers, network checks, toast forwarding and reading-setting enums complete the set; the static
 * flags and the gender cache are state shared by every caller.
 */
package com.lorsalix.myreader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.lorsalix.myreader.Service.CommonService;
import com.lorsalix.myreader.core.OssClient;
import com.lorsalix.myreader.core.SettingsStore;
import com.lorsalix.myreader.core.Analytics;
import com.lorsalix.myreader.Algo.AlgoMD5;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.LinkedHashSet;
import java.util.UUID;

public class AppCommon {
    public static int      variantIndex             = 0;
    public static int      buildVariant             = 2;
    public static int      buildNumber              = 271;

    public static boolean  featureEnabled           = true;
    /**
     * Each of the per-name arrays below has four entries; in this file only element 0 of
     * deviceIdFileNames and of appDirPrefixes is read.
     */
    public static String[] deviceIdFileNames = {
            "device_sig",
            "device_sig_pad",
            "ilook_device_sig",
            "readon_device_sig"
    };
    /**
     * Always returns the first entry, so every device-ID file path built here uses that same name.
     */
    private static String deviceIdFileName() {
        return deviceIdFileNames[0];
    }
    public static String[] appDirPrefixes = {
            "MyReader/",
            "MyReaderHD/",
            "iLook/",
            "ReadOn/"
    };
    public static String[] configPaths = {
            "res/config.json",
            "res/configHD.json",
            "res/ilook_config.json",
            "res/readon_config.json"
    };
    public static String[] licenseAgreementPaths = {
            "res/user_license_agreement_cn.html",
            "res/user_license_agreement_cn.html",
            "res/ilook_user_license_agreement_cn.html",
            "res/readon_user_license_agreement_cn.html"
    };
    public static String[] disclaimerPaths = {
            "res/disclaimer_cn.html",
            "res/disclaimer_cn.html",
            "res/ilook_disclaimer_cn.html",
            "res/readon_disclaimer_cn.html"
    };

    public static String[] adConfigPaths = {
            "res/ADConfigAndroid.json",
            "res/ADConfigAndroidHD.json",
            "res/ADiLookConfigAndroid.json",
            "res/ADReadOnConfigAndroid.json"
    };

    public static String[] storeUrls = {
            "http://a.app.qq.com/o/simple.jsp?pkgname=com.lorsalix.myreader",
            "http://a.app.qq.com/o/simple.jsp?pkgname=com.lorsalix.myreaderhd",
            "http://a.app.qq.com/o/simple.jsp?pkgname=com.lorsalix.myreader",
            "http://a.app.qq.com/o/simple.jsp?pkgname=com.shwilling.reader"
    };

    public static final String[] qrCodePaths ={
            "res/LZReaderQRCode.png",
            "res/LZReaderQRCode.png",
            "res/LZReaderQRCode.png",
            "res/ReadOnQRCode.png"
    };

    public static boolean verboseLogging = true;
    public static boolean debugMode = false;
    public static boolean perfMode = false;
    public static boolean debugBuild = false;
    public static boolean releaseChannel = true;
    public static boolean logFileEnabled = false;
    public static boolean cacheReadEnabled = true;
    public static boolean cacheEnabled = true;

    /**
     * Evaluated once when the class loads and ends with '/', so the paths below are plain
     * concatenations.
     */
    public static final String sdcardRoot  = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    public static final String appRootDir = sdcardRoot + appDirPrefixes[0];
    public static final String workDir    = appRootDir + "work/";
    public static final String clientDbPath = appRootDir + "ClientBookLib.db";

    /**
     * Maps a stored theme number to a style resource; 0 and any number outside 1..8 (for example
     * -1 or 9) give the default theme.
     */
    public static int getThemeStyle(int id) {
        switch (id) {
            case 0:
            default: {
                return R.style.AppThemeDefault;
            }
            case 1: {
                return R.style.AppThemeNight;
            }
            case 2: {
                return R.style.AppTheme1;
            }
            case 3: {
                return R.style.AppTheme2;
            }
            case 4: {
                return R.style.AppTheme3;
            }
            case 5: {
                return R.style.AppTheme4;
            }
            case 6: {
                return R.style.AppTheme5;
            }
            case 7: {
                return R.style.AppTheme6;
            }
            case 8: {
                return R.style.AppTheme7;
            }
        }
    }

    /**
     * Returns an empty string instead of null when the package has no versionName or the lookup
     * throws.
     */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (TextUtils.isEmpty(packageInfo.versionName)) {
                return "";
            }
            return packageInfo.versionName;
        }
        catch (Exception ex) {
            return "";
        }
    }

    /**
     * Reads the whole file in one read sized by available() and parses the UTF-8 text as a UUID.
     * The file must hold only the UUID string. A missing file, a short read or a parse failure
     * leaves the result null, and the failure is only logged.
     */
    public static UUID readUuidFromFile(String filePath) {
        File file = new File(filePath);
        FileInputStream fin = null;
        UUID devID = null;
        try {
            fin = new FileInputStream(file);
            int length = fin.available();
            byte [] buffer = new byte[length];
            if (fin.read(buffer) == length) {
                String devIDString = new String(buffer, "UTF-8");
                devID = UUID.fromString(devIDString);
            }
        }
        catch (Exception ex) {
            Log.e("MyReader.Exception", "Cmn::loadDeviceIDFromFile(): Occur exception");
        }
        finally {
            if (fin != null)
                try { fin.close(); } catch (Exception ex) { }
        }
        return devID;
    }

    /**
     * Tries three sources in order: the file at the storage root, the file under appRootDir, then
     * the "Device.UUID" setting. The do/while(false) lets each source break out as soon as one
     * yields a UUID. Returns null when none does. A UUID found in one source is not copied back
     * into the others.
     */
    public static UUID loadDeviceUuid() {
        UUID uuid = null;
        do {
            String fileName = deviceIdFileName();
            uuid = readUuidFromFile(sdcardRoot + fileName);
            if(uuid != null){
                break;
            }
            uuid = readUuidFromFile(appRootDir + fileName);
            if(uuid != null){
                break;
            }
            SettingsStore settings = SettingsStore.getInstance();
            String devIdString = settings.getString("Device.UUID", "");
            if (devIdString == null || devIdString.isEmpty()) {
                break;
            }
            try {
                uuid = UUID.fromString(devIdString);
            }
            catch (Exception ex) {
                Log.e("MyReader.Exception", "Cmn::loadDeviceID(): Occur exception");
                uuid = null;
            }
        }
        while (false);
        return uuid;
    }

    /**
     * Overwrites the file with the UUID text. FileOutputStream does not create missing parent
     * directories, so a write under an absent appRootDir just logs and returns.
     */
    public static void saveUuidToFile(UUID uuid, String filePath) {
        File file = new File(filePath);
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(file);
            fout.write(uuid.toString().getBytes("UTF-8"));
            fout.close();
        }
        catch (Exception ex) {
            Log.e("MyReader.Exception", "Cmn::saveDeviceIDToFile(): Occur exception");
            if (fout != null)
                try { fout.close(); } catch (Exception ex2) { }
        }
    }

    /**
     * Writes the same UUID to every place loadDeviceUuid reads, and records the save time in
     * milliseconds next to it in settings.
     */
    public static void saveDeviceUuid(UUID uuid) {
        String fileName = deviceIdFileName();
        saveUuidToFile(uuid, sdcardRoot + fileName);
        saveUuidToFile(uuid, appRootDir + fileName);
        SettingsStore  settings = SettingsStore.getInstance();
        settings.setString("Device.UUID", uuid.toString());
        settings.setLong("Device.UUID.RecordTime", System.currentTimeMillis());
    }

    public static boolean isTestBuild() {
        return false;
    }

    public static final int httpPrefixLength = "http://".length();

    public static int stateCode = -1;
    /**
     * Cache for isMaleUser: -1 means not yet read, 1 male, 0 anything else.
     */
    public static int cachedGenderCode = -1;
    /**
     * Reads "Logic.UserSex" once, defaulting to "Male" when absent, and caches the answer. Later
     * changes to the setting are not seen until cachedGenderCode is set back to -1.
     */
    public static boolean isMaleUser() {
        if (cachedGenderCode == -1) {
            SettingsStore settings = SettingsStore.getInstance();
            String genderEn = settings.getString("Logic.UserSex", "Male");
            boolean isMale = TextUtils.equals(genderEn, "Male");
            cachedGenderCode = isMale ? 1 : 0;
        }
        return cachedGenderCode == 1;
    }

    static public abstract class Task {
        public abstract void execute();
    }


    /**
     * Streams the file through MD5 in 1 MiB chunks and returns the 16-byte digest. It returns null
     * on any failure, including a missing file, which updateFileFromUrl relies on to mean "no
     * local copy".
     */
    static public byte [] getFileMd5(String filePath) {
        byte [] byteMd5 = null;
        try {
            FileInputStream fin = new FileInputStream(filePath);
            byte[] inByte = new byte[1024*1024*1];
            int bytesRead = 0;
            MessageDigest md5Generator = MessageDigest.getInstance("MD5");
            while ((bytesRead = fin.read(inByte)) > 0) {
                md5Generator.update(inByte, 0, bytesRead);
            }
            fin.close();
            byteMd5 = md5Generator.digest();
        }
        catch (Exception e) {
            Log.e("MyReader.Exception", "Cmn.getFileMD5 failed!");
            byteMd5 = null;
        }
        return byteMd5;
    }
    /**
     * Hooks called by updateFileFromUrl. isUpToDate is asked only when the remote MD5 matches the
     * local one, and isForceDownload picks the resumable download. onStart and onSuccess bracket
     * the file swap. onComplete(isFailed) runs only when no swap happened.
     */
    static public abstract class UpdateCallback {
        public abstract boolean isForceDownload();
        public abstract boolean isUpToDate();
        public abstract void    onStart();
        public abstract void    onComplete(boolean isFailed);
        public abstract void    onSuccess();
    }

    /**
     * Adds onFailed, which downloadWithRedirect calls after the first host fails and before it
     * tries the fallback host.
     */
    static public abstract class ExtendedUpdateCallback extends UpdateCallback {
        public abstract void onFailed();
    }

    static public class ServerEndpoint {
        public String host;
        public String path;
        public int    port;
    }

    /**
     * urlKey is both the local file path and the cool-down key, and ossPath is appended to a host
     * to form the URL. Returns true during a cool-down without downloading anything.
     */
    static public boolean downloadWithRedirect(String urlKey, String ossPath, ExtendedUpdateCallback callback, long coolDown) {
        // A positive coolDown is in seconds. Each distinct urlKey gets its own timer, stored under
        // a settings key derived from the MD5 of its UTF-8 bytes.
        if (coolDown > 0) {
            try {
                AlgoMD5     md5 = new AlgoMD5();
                byte []     content = urlKey.getBytes("utf-8");
                md5.update(content, 0, content.length);
                String      coolDownKey = "Logic.CoolDown." + md5.toString();
                SettingsStore settings = SettingsStore.getInstance();
                long        currentTime = System.currentTimeMillis() / 1000L;
                boolean     isCoolDown = (currentTime - settings.getLong(coolDownKey, 0L)) < coolDown;
                if (isCoolDown) {
                    return true;
                }
                // The timestamp is stored before any download. A failed attempt therefore still
                // blocks retries until coolDown seconds pass; for example, with coolDown 3600 a
                // call 10 minutes later returns true at once.
                settings.setLong(coolDownKey, currentTime);
            }
            catch (Exception ex) {
            }
        }
        String baseUrl = AppConfig.getBaseUrl();
        // When the configured base URL already is the fallback storage host, only one attempt is
        // made, and onFailed is not called on failure.
        if (TextUtils.equals(baseUrl, "http://storage-bucket.oss.example/")) {
            boolean success = updateFileFromUrl(urlKey, baseUrl + ossPath, callback);
            if (success) {
                Analytics.getInstance().record("Logic.Redirect.FirstOSS.Success");
                Analytics.recordEvent(null, "Logic_Redirect", "Action", "FirstOSS", "Result", "Success");
            } else {
                Analytics.getInstance().record("Logic.Redirect.FirstOSS.Failed");
                Analytics.recordEvent(null, "Logic_Redirect", "Action", "FirstOSS", "Result", "Failed");
            }
            return success;
        }
        boolean success = updateFileFromUrl(urlKey, baseUrl + ossPath, callback);
        if (success) {
            Analytics.getInstance().record("Logic.Redirect.FirstIDC.Success");
            Analytics.recordEvent(null, "Logic_Redirect", "Action", "FirstIDC", "Result", "Success");
            return true;
        }
        // onFailed runs before the retry, so the callback hears of the first failure even when the
        // fallback then succeeds.
        callback.onFailed();
        Analytics.getInstance().record("Logic.Redirect.FirstIDC.Failed");
        Analytics.recordEvent(null, "Logic_Redirect", "Action", "FirstIDC", "Result", "Failed");

        // fall back to the OSS server
        success = updateFileFromUrl(urlKey, "http://storage-bucket.oss.example/" + ossPath, callback);
        if (success) {
            Analytics.getInstance().record("Logic.Redirect.SecondOSS.Success");
            Analytics.recordEvent(null, "Logic_Redirect", "Action", "SecondOSS", "Result", "Success");
        } else {
            Analytics.getInstance().record("Logic.Redirect.SecondOSS.Failed");
            Analytics.recordEvent(null, "Logic_Redirect", "Action", "SecondOSS", "Result", "Failed");
        }
        return success;
    }

    /**
     * Updates the file at path from url only when the remote MD5 (fetched from url + ".md5")
     * differs from the local one or the file is missing. Downloads go to path + ".temp" and are
     * swapped in only if their MD5 matches the remote value. Returns false on a mismatch or an
     * exception. Note that callback is dereferenced unconditionally in the decision step.
     */
    static public boolean updateFileFromUrl(String path, String url, UpdateCallback callback) {
        boolean ret = true, bFinish = false;
        File            file      = new File(path);
        File            fileTmp   = new File(path + ".temp");
        File            fileMd5   = new File(path + ".md5");
        File            fileTmpMd5 = new File(path + ".md5.temp");
        byte[]          oldMd5    = null;
        ByteBuffer      remoteMD5 = null;

        // The local digest normally comes from the path + ".md5" sidecar. Anything other than
        // exactly 16 bytes read is treated as absent.
        if (fileMd5.exists()) {
            try {
                FileInputStream inputStream = new FileInputStream(fileMd5);
                oldMd5 = new byte[16];
                int bytesRead = inputStream.read(oldMd5);
                inputStream.close();
                if (bytesRead != 16) {
                    oldMd5 = null;
                }
            }
            catch (Exception ex) {
                Log.e("MyReader.Exception", "Cmn.updateFileFromUrl read md5 from local md5 file cause exception");
                oldMd5 = null;
            }
        }

        // Without a usable sidecar, the digest is computed from the file and the sidecar is
        // rewritten. If the file is missing, oldMd5 stays null and no sidecar is written.
        if (oldMd5 == null) {
            try {
                oldMd5 = getFileMd5(file.getAbsolutePath());
                if (oldMd5 != null) {
                    FileOutputStream outputStream = new FileOutputStream(fileMd5);
                    outputStream.write(oldMd5);
                    outputStream.close();
                }
            }
            catch (Exception ex) {
                Log.e("MyReader.Exception", "Cmn.updateFileFromUrl generate md5 cause exception");
            }
        }

        try {
            remoteMD5 = OssClient.downloadUrlToByteBuffer("", "",
                    "", "", url + ".md5", false, null);
            do {
                boolean needDownload = false;

                // A missing local file forces a download. So does any byte difference between the
                // remote digest and oldMd5.
                if (file.exists() == false) {
                    needDownload = true;
                } else if (remoteMD5.compareTo(ByteBuffer.wrap(oldMd5)) != 0) {
                    needDownload = true;
                }
                // If nothing changed and the callback confirms it is up to date, the method skips
                // to the end with ret still true. If the callback says otherwise, the same file is
                // downloaded again.
                if (!needDownload && callback.isUpToDate()) {
                    break;
                }

                if (callback.isForceDownload()) {
                    OssClient.resumeDownloadUrlToFile("", "",
                            "", "", url, false, fileTmp.getAbsolutePath(), null, false);
                } else {
                    OssClient.downloadUrlToFile("", "",
                            "", "", url, false, fileTmp.getAbsolutePath(), null, false);
                }

                // The remote digest is written to the temp sidecar first, so that it can be
                // renamed alongside the temp file.
                FileOutputStream outputStream = new FileOutputStream(fileTmpMd5);
                outputStream.write(remoteMD5.array());
                outputStream.close();
                byte[] fileMD5 = getFileMd5(fileTmp.getAbsolutePath());
                // Guards against truncated or corrupted downloads: only a temp file whose digest
                // equals the remote value replaces the current one.
                if (remoteMD5.compareTo(ByteBuffer.wrap(fileMD5)) == 0) {
                    if (callback != null) {
                        callback.onStart();
                    }
                    // The old file and sidecar are deleted first so that the renames can take
                    // their names.
                    file.delete();
                    fileMd5.delete();
                    fileTmp.renameTo(file);
                    fileTmpMd5.renameTo(fileMd5);
                    if (callback != null) {
                        callback.onSuccess();
                    }
                    bFinish = true;
                    // The completion toast appears only when verboseLogging is false.
                    if (verboseLogging == false) {
                        String toastText = "download " + file.getName() + " complete!";
                        AppCommon.showToast(toastText);
                    }
                } else {
                    // On a digest mismatch the temp files stay on disk, and the next call
                    // overwrites them.
                    ret = false;
                }
            }
            while (false);
        } catch (Exception ex) {
            ret = false;
            Log.e("MyReader.Exception", "Cmn.updateFileFromUrl download and update cause exception" );
        } finally {
            // On the success path onSuccess replaces onComplete. On the skip path
            // onComplete(false) runs, and on a mismatch or exception onComplete(true).
            if (bFinish == false && callback != null) {
                callback.onComplete(ret == false);
            }
        }
        return ret;
    }

    public static boolean endsWithSlash(String path) {
        // Null or empty input gives false.
        return (path != null && path.isEmpty() == false && path.charAt(path.length() - 1) == '/');
    }

    /**
     * Returns everything up to and including the last '/'. For example, "a/b/c.txt" gives "a/b/",
     * "c.txt" gives "", and null gives null.
     */
    public static String getParentDirPath(String fileName) {
        if (fileName == null) {
            return null;
        }
        if (fileName.isEmpty()) {
            return "";
        }
        for (int i = fileName.length() - 1; i >= 0; --i) {
            if (fileName.charAt(i) == '/') {
                return fileName.substring(0, i + 1);
            }
        }
        return "";
    }

    /**
     * A path ending in '/' is treated as a directory to create. Any other path has its parent
     * directory created instead. Returns true only when mkdirs actually created something, so an
     * existing directory yields false.
     */
    public static boolean ensureDirExists(String dirPath) {
        if (endsWithSlash(dirPath)) {
            File dir = new File(dirPath);
            if (dir.exists() == false) {
                return dir.mkdirs();
            }
            return false;
        }
        String parentDir = getParentDirPath(dirPath);
        if (parentDir != null && parentDir.isEmpty() == false) {
            File dir2 = new File(parentDir);
            if (dir2.exists() == false) {
                return dir2.mkdirs();
            }
            return false;
        }
        return false;
    }

    /**
     * Holds fractional-digit suffixes for the DecimalFormat pattern, indexed by the digit count.
     */
    static private final String[] zeroPadding = new String[] { "", "0", "00", "000", "0000", "00000", "000000", "0000000", "00000000" };

    static public String formatFileSize(long size, boolean unit) {
        return formatFileSizeTrimmed(size, unit, true);
    }
    /**
     * Chooses the number of decimals by size: none up to 1 MiB, one up to 1 GiB, two above. The
     * value is then scaled to the unit picked by the strict "<" tests below. For example, 5.5 MiB
     * (5767168) gives pattern "#.0" and "5.5MB", while 1536 bytes gives "#" and rounds 1.5 to
     * "2KB".
     */
    static public String formatFileSizeTrimmed(long size, boolean unit, boolean trimTrailingZeros) {
        int     n = 0;
        if (size <= 1024) {
            n = 0;
        } else if (size <= 1024 * 1024)  {
            n = 0;
        } else if (size <= 1024 * 1024 * 1024) {
            n = 1;
        } else {
            n = 2;
        }

        String format = "#";
        if (n > 0) {
            format += ".";
            // n is at most 2 here, so the table branch is the one taken; the loop covers counts
            // beyond the table.
            if(n >= zeroPadding.length) {
                for (int i = 0; i < n; i++)
                    format += "0";
            } else {
                format += zeroPadding[n];
            }
        }

        DecimalFormat formater = new DecimalFormat(format);
        String sFormatted = "";
        if (size < 1024) {
            sFormatted = String.valueOf(formater.format((double) size));
        } else if (size < 1024 * 1024) {
            sFormatted = String.valueOf(formater.format(size / 1024.0));
        } else if (size < 1024 * 1024 * 1024) {
            sFormatted = String.valueOf(formater.format(size / 1024.0 / 1024.0));
        } else {
            sFormatted = String.valueOf(formater.format(size / 1024.0 / 1024.0 / 1024.0));
        }

        // strip trailing zeros of the fraction, and the point itself if nothing remains after it
        if (trimTrailingZeros && sFormatted.compareTo("0") != 0 && sFormatted.indexOf('.') != -1) {
            // Scanning from the end, each '0' moves the cut point left, a '.' becomes the cut
            // point and stops the scan, and any other digit stops it. "3.00" is cut at the point
            // to "3", and "12.50" becomes "12.5".
            int index = -1;
            for (int i = sFormatted.length() - 1; i >= 0; --i) {
                char charValue = sFormatted.charAt(i);
                if (charValue == '0') {
                    index = i;
                }
                else if (charValue == '.') {
                    index = i;
                    break;
                } else {
                    break;
                }
            }

            if (index != -1) {
                sFormatted = sFormatted.substring(0, index);
            }
        }

        // The unit thresholds match the scaling above, so the suffix always names the unit the
        // number was divided into.
        if (unit) {
            if (size < 1024) {
                sFormatted += "Byte";
            } else if (size < 1024 * 1024) {
                sFormatted += "KB";
            } else if (size < 1024 * 1024 * 1024) {
                sFormatted += "MB";
            } else {
                sFormatted += "GB";
            }
        }

        return sFormatted;
    }

    /**
     * Uses the same thresholds as formatFileSizeTrimmed, but the smallest unit is "B" rather than
     * "Byte".
     */
    static public String getSizeUnit(long size) {
        String unit = "B";
        if (size == 0) {
            unit = "B";
        } else if (size < 1024) {
            unit = "B";
        } else if (size < 1024 * 1024) {
            unit = "KB";
        } else if (size < 1024 * 1024 * 1024) {
            unit = "MB";
        } else {
            unit = "GB";
        }
        return unit;
    }

    /**
     * Every showToast overload forwards to CommonService with the same arguments and returns its
     * result.
     */
    static public boolean showToast(String text) {
        return CommonService.showToast(text);
    }

    static public boolean showToast(String text, boolean longTime) {
        return CommonService.showToast(text, longTime);
    }

    static public boolean showToast(int resId) {
        return CommonService.showToast(resId);
    }

    static public boolean showToast(int resId, boolean longTime) {
        return CommonService.showToast(resId, longTime);
    }

    static public boolean showToast(int resId, int yOffset) {
        return CommonService.showToast(resId, yOffset);
    }

    public static boolean isWifiConnected() {
        // "connectivity" is the connectivity service name. No active network gives false.
        ConnectivityManager manager = (ConnectivityManager) AppMain.getInstance().getSystemService("connectivity");
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) AppMain.getInstance().getSystemService("connectivity");
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * A null author becomes empty; a null bookName or suffix would be concatenated as "null".
     */
    public static String concatThree(String bookName, String author, String suffix) {
        if (author == null) {
            author = "";
        }
        return bookName + author + suffix;
    }

    /**
     * Resolves which app handles the HOME intent. Returns null when no activity info comes back,
     * and "unknown" when the framework's own package answers. It returns "exception" when anything
     * throws, for instance when resolveActivity yields null.
     */
    public static String getDefaultLauncherPackage(Context ctx) {
        String packageName = "exception";
        try {
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.HOME");
            ActivityInfo activityInfo = ctx.getPackageManager().resolveActivity(intent, 0).activityInfo;
            if(activityInfo == null) {
                packageName = null;
            } else if(activityInfo.packageName.equals("android")) {
                packageName = "unknown";
            } else {
                packageName = activityInfo.packageName;
            }

            return packageName;
        }
        catch( Exception ex ) {
            return packageName;
        }
    }

    /**
     * -1 and null mark fields that are not known.
     */
    static public class BookInfo implements Serializable {
        public String   name = "";
        public String   author = "";
        public long     size = -1;
        public int      chapterCount = -1;
        public String   cover = null;
        public String   uuidKey;
        public int      status = -1;
        // read progress (AppMain's readinfo): -1 / null where unknown
        public int      chapterIndex = -1;
        public int      percent = -1;
        public String   chapterName;
        public long     readTime = -1;
    }

    static public class CacheItem implements Serializable{
        public String           filePath = "";
        public String           fileName = "";
        public String           fileType = "";
        public long             lastModified = -1;
        public String           coverUrl;

        public BookInfo         info;

        public byte[]           thumbnailBytes;
        public Bitmap           thumbnail;
        public int              width;
        public int              height;

        public String           encoding = "";
        public String           language = "";
        public String           title;
        public String           author;
        public String           isbn;
        public String           publisher;
        public LinkedHashSet<String> tags;
        public String           summary;

        public int              readProgress = -1;
        public int              sizeCode;
    }

    /**
     * Splits a byte array into lines that keep their trailing '\n'. position advances past each
     * returned line, and null signals the end.
     */
    static public class LineByteReader {
        public LineByteReader(byte [] str) {
            if (str == null) {
                throw new InvalidParameterException("BytesPopper construct param str is null");
            }
            data = str;
        }

        public byte[] readLine() {
            if (data == null || data.length == position) {
                return null;
            }

            int end = 0;
            for (int i = position; i < data.length; ++i) {
                // end is set to one past the newline, so it is at least 1 whenever a newline is
                // found. That is why 0 can serve as "no newline found".
                if (data[i] == '\n') {
                    end = i + 1;
                    break;
                }
            }

            // A last line without '\n' is returned whole by readRest.
            if (end == 0) {
                return readRest();
            }

            byte [] lineBytes = new byte[end - position];
            System.arraycopy(data, position, lineBytes, 0, lineBytes.length);
            position = end;
            return lineBytes;
        }

        /**
         * Returns the remaining bytes and moves to the end, or null when nothing is left.
         */
        public byte[] readRest() {
            int len = data.length - position;
            if (len == 0) {
                return null;
            }
            byte [] lineBytes = new byte[len];
            System.arraycopy(data, position, lineBytes, 0, lineBytes.length);
            position = data.length;
            return lineBytes;
        }

        private byte[] data;
        private int position;
    }

	/**
	 * Like LineByteReader, but it returns Strings without the '\n' and returns "" at the end.
	 * Because an empty line also comes back as "", callers must check isExhausted to tell the two
	 * apart.
	 */
	static public class LineStringReader {
        public LineStringReader(byte[] str) {
            if (str == null) {
                throw new InvalidParameterException("StringPopper construct param str is null");
            }
            data = str;
            position = 0;
        }

        public String readLine() throws UnsupportedEncodingException {
            if (isExhausted()) {
                return "";
            }

            int end = -1;
            // end is the index of the newline itself, so the line excludes it and position skips
            // past it. For example, "ab\ncd" yields "ab" and then "cd".
            for (int i = position; i < data.length; ++i) {
                if (data[i] == '\n') {
                    end = i;
                    break;
                }
            }

            if (end != -1) {
                String line = new String(data, position, end - position);
                position = end + 1;
                return line;
            }

            return readRest();
        }

        public String readRest() throws UnsupportedEncodingException {
            if (isExhausted()) {
                return "";
            }

            String rest = new String(data, position, data.length - position, "utf-8");
            position = data.length;
            return rest;
        }

        /**
         * Also true for a zero-length array, so an empty input reads as exhausted at once.
         */
        public boolean isExhausted() {
            return (data == null || data.length == 0 || position >= data.length);
        }

        private byte[] data;
        private int position;
    }

    /**
     * Reader page-turn modes. COUNT is the number of entries in the list, not a real mode.
     */
    static public enum ScrollMode {
        INVALID(0),
        HORIZONTAL_NO_ANI(1),
        HORIZONTAL(2),
        HORIZONTAL_SCROLL(3),
        VERTICAL_SCROLL(4),
        VERTICAL_FREE(5),
        COUNT(6);

        private int value = 0;

        ScrollMode(int value) {
            this.value = value;
        }

        @Override
        public String toString() {
            // Names come from the numeric value, so they match the constant names.
            switch(value) {
                case 1: return "HORIZONTAL_NO_ANI";
                case 2: return "HORIZONTAL";
                case 3: return "HORIZONTAL_SCROLL";
                case 4: return "VERTICAL_SCROLL";
                case 5: return "VERTICAL_FREE";
                case 6: return "COUNT";
            }
            return "INVALID";
        }

        /**
         * Matching is exact and case-sensitive. Only the five real modes parse; "COUNT", "INVALID"
         * and unknown text give INVALID.
         */
        public static ScrollMode fromString(String sMode) {
            if (TextUtils.isEmpty(sMode)) {
                return INVALID;
            }
            if (sMode.compareTo("HORIZONTAL_NO_ANI") == 0) {
                return HORIZONTAL_NO_ANI;
            } else if (sMode.compareTo("HORIZONTAL") == 0) {
                return HORIZONTAL;
            } else if (sMode.compareTo("HORIZONTAL_SCROLL") == 0) {
                return HORIZONTAL_SCROLL;
            } else if (sMode.compareTo("VERTICAL_FREE") == 0) {
                return VERTICAL_FREE;
            } else if (sMode.compareTo("VERTICAL_SCROLL") == 0) {
                return VERTICAL_SCROLL;
            }
            return INVALID;
        }
    }

    /**
     * Tap-area layouts; COUNT again is the number of entries.
     */
    static public enum TouchZone{
        INVALID(0),
        RIGHT_HAND(1),
        LEFT_HAND(2),
        ALL_AREA_NEXT(3),
        COUNT(4);

        private int code;
        TouchZone(int code) {
            this.code = code;
        }

        @Override
        public String toString() {
            switch(code) {
                case 1: return "RIGHT_HAND";
                case 2: return "LEFT_HAND";
                case 3: return "ALL_AREA_NEXT";
                case 4: return "COUNT";
            }
            return "INVALID";
        }
        /**
         * Only the three real zones parse; any other text gives INVALID.
         */
        public static TouchZone fromString(String sTouchZone) {
            if (TextUtils.isEmpty(sTouchZone)) {
                return INVALID;
            }

            if (sTouchZone.compareTo("RIGHT_HAND") == 0) {
                return RIGHT_HAND;
            } else if (sTouchZone.compareTo("LEFT_HAND") == 0) {
                return LEFT_HAND;
            } else if (sTouchZone.compareTo("ALL_AREA_NEXT") == 0) {
                return ALL_AREA_NEXT;
            }
            return INVALID;
        }
    }

    static public enum WriteState{
        INVALID(0),
        OVER(1),
        WRITING(2),
        NOJJ(3);

        /**
         * Codes 1 to 3 map to their constants; 0 and any other code give INVALID.
         */
        public static WriteState fromCode(int code) {
            switch(code) {
                case 1: return OVER;
                case 2: return WRITING;
                case 3: return NOJJ;
            }
            return INVALID;
        }
        private int code;
        WriteState(int code) {
            this.code = code;
        }
    }

    /**
     * Codes run from -1 (INVALID) to 1, and getCode exposes them.
     */
    static public enum StickState{
        INVALID(-1),
        BOOK_NOT_STICK(0),
        BOOK_ALREADY_STICK(1);

        private int code;
        StickState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Equals ~i in two's complement. For example, 5 gives -6 and -1 gives 0.
     */
    static public int bitwiseNot(int i) {
        return -i-1;
    }

    // the bytes are written in reverse order
    static public String bytesToHex(byte[] bytes) {
        // Null or empty input gives an empty string.
        if (bytes==null || bytes.length==0)
            return "";
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<bytes.length; i++) {
            String s = Integer.toHexString(0xFF & bytes[i]);
            if (s.length() == 1) {
                s = '0' + s;
            }
            // Each pair is inserted at the front, so {0x01, 0xAB} becomes "AB01". Single digits
            // are padded to two, and letters are upper-cased.
            sb.insert(0, s.toUpperCase());
        }
        return sb.toString();
    }

    // inverse of bytesToHex: hex pairs are read back in reverse order
    public  static  char[] hexToBytes(String hexString) {
        int len = hexString.length();
        // An odd-length string gets one more element than there are full pairs.
        int N = len / 2 + (len % 2 == 0 ? 0 : 1);

        char [] bytes = new char[N];
        // Pairs are read from the end of the string into the front of the array. For example,
        // "0AFF" gives {0xFF, 0x0A}, undoing bytesToHex. For odd lengths the last pair is a single
        // digit, so "ABC" gives {0x0C, 0xAB}.
        for (int i = N - 1; i >= 0; --i) {
            String sHex = hexString.substring(2 * i, Math.min(2 * i + 2, len));
            // A non-hex pair throws NumberFormatException out of this method.
            int    intV = Integer.parseInt(sHex, 16);
            bytes[N - 1 - i] = (char)(intV & 0xFF);
        }

        return bytes;
    }
}
