/*
 * Checks external storage state and free space: it is writable only when the app holds
 * WRITE_EXTERNAL_STORAGE and the media is mounted. The path, free-byte and space checks build on
 * one another, falling back to null, 0 or false when storage isn't there.
 */
package app.util;

import android.Manifest;
import android.content.Context;
import android.os.Environment;

import app.util.log.Logger;

public class StorageUtils {

    public static boolean isExternalStorageWritable(Context context) {
        boolean isExternalStorageWritable = false;
        try {
            // Checks the permission against the calling app's own package.
            if (PermissionUtils.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String state = Environment.getExternalStorageState();
                // Only MEDIA_MOUNTED counts; MEDIA_MOUNTED_READ_ONLY gives false.
                isExternalStorageWritable = state.equals(Environment.MEDIA_MOUNTED);
            }
        } catch (Throwable e) {
            Logger.logError(e);
        }
        return isExternalStorageWritable;
    }

    public static boolean isExternalStorageMounted() {
        boolean isExternalStorageMounted = false;
        try {
            String state = Environment.getExternalStorageState();
            isExternalStorageMounted = state.equals(Environment.MEDIA_MOUNTED);
        } catch (Throwable e) {
            Logger.logError(e);
        }
        return isExternalStorageMounted;
    }

    public static String getExternalStoragePath() {
        String result = null;
        try {
            if (isExternalStorageMounted()) {
                result = Environment.getExternalStorageDirectory().getPath();
            }
        } catch (Throwable e) {
            Logger.logError(e);
        }
        return result;
    }

    public static long getExternalStorageAvailableBytes() {
        // An unmounted card gives a null path, which getAvailableBytes turns into 0.
        return FileUtils.getAvailableBytes(getExternalStoragePath());
    }

    public static boolean hasEnoughSpace(Context context, long requiredBytes) {
        // The comparison is strict, so free space exactly equal to requiredBytes is not enough.
        return isExternalStorageWritable(context) && getExternalStorageAvailableBytes() > requiredBytes;
    }

}
