/*
 * File helpers that return null, false or 0 on failure, logging any throwable, instead of
 * throwing.
 */
package app.util;

import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;

import app.util.log.Logger;

import java.io.File;

public class FileUtils {

    /**
     * Returns f only when it ends up as a regular file, whether it was already there or has just
     * been created along with any missing parent directories; in any other case it returns null.
     */
    public static File createFile(File f) {
        File result = null;
        try {
            if (f != null) {
                if (!f.exists()) {
                    if (!f.getParentFile().exists()) {
                        if (f.getParentFile().mkdirs()) {
                            // Checks again after mkdirs, and creates the file only once the parent
                            // is really there.
                            if (f.getParentFile().exists()) {
                                if (f.createNewFile()) {
                                    result = f;
                                }
                            }
                        }
                    } else {
                        if (f.createNewFile()) {
                            result = f;
                        }
                    }
                } else {
                    // An existing directory at this path gives null, not f.
                    if (f.isFile()) {
                        result = f;
                    }
                }
            }
        } catch (Throwable e) {
            Logger.logError(e);
        }
        return result;
    }

    public static boolean deleteFile(String path) {
        return deleteFile(new File(path));
    }

    /**
     * Deletes a file, or a directory depth first; a missing path counts as success.
     */
    public static boolean deleteFile(File f) {
        boolean result = false;
        try {
            if (f != null) {
                if (f.exists()) {
                    if (f.isFile()) {
                        if (f.delete()) {
                            result = true;
                        }
                    } else if (f.isDirectory()) {
                        // Stops at the first child that cannot be deleted and returns false, so
                        // earlier children stay deleted.
                        for (File d : f.listFiles()) {
                            if (!deleteFile(d)) {
                                return result;
                            }
                        }
                        if (f.delete()) {
                            result = true;
                        }
                    }
                } else {
                    result = true;
                }
            }
        } catch (Throwable e) {
            Logger.logError(e);
        }
        return result;
    }

    public static long getAvailableBytes(String directoryPath) {
        long result = 0;
        try {
            if (!TextUtils.isEmpty(directoryPath)) {
                StatFs statFs = new StatFs(directoryPath);
                // Below API 18, the int getters are used because the long ones are not there.
                long blockSize = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
                        ? statFs.getBlockSize() : statFs.getBlockSizeLong();
                long availableBlocks = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
                        ? statFs.getAvailableBlocks() : statFs.getAvailableBlocksLong();
                // Free space is available blocks times block size; for example, 1000 blocks of
                // 4096 bytes gives 4,096,000.
                result = Math.abs(availableBlocks * blockSize);
            }
        } catch (Throwable e) {
            Logger.logError(e);
        }
        return result;
    }

}
