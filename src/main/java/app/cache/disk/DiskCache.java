/*
 * Keeps a cache directory under an optional size limit and an optional age limit, and prunes it
 * when asked. Subclasses map a DownloadRequest to files inside the directory through getFile and
 * getBaseFile. trim first deletes files older than maxAge. It then deletes the remaining files,
 * oldest modification time first, until their total length fits maxSize. A value of -1 turns a
 * limit off, and isUsable checks the directory and both limits before the cache is used.
 */
package app.cache.disk;

import app.download.request.DownloadRequest;
import app.util.FileUtils;
import app.util.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * 硬盘缓存
 */
public abstract class DiskCache {

    private File directory;
    private long maxAge = -1;
    private long maxSize = -1;

    public DiskCache(File directory, long maxSize, long maxAge) {
        this.directory = directory;
        this.maxSize = maxSize;
        this.maxAge = maxAge;
    }

    public DiskCache(String directory, long maxSize, long maxAge) {
        this(new File(directory), maxSize, maxAge);
    }

    /**
     * Creates the directory when it does not exist, so calling this check can write to disk. It
     * returns false when the path is an existing plain file or mkdirs fails. It also returns false
     * when a limit is zero or negative other than -1; for example, maxSize 0 makes the cache
     * unusable.
     */
    public boolean isUsable() {
        return (null != directory)
                && (!directory.exists() || directory.isDirectory())
                && (directory.exists() || directory.mkdirs())
                && (maxSize > 0 || maxSize == -1)
                && (maxAge > 0 || maxAge == -1);
    }

    public File getDirectory() {
        return directory;
    }

    /**
     * 执行缓存队列的修剪，将按照maxAge过期时间及maxSize最大大小自动对文件目录进行清理剔除
     */
    public boolean trim() {
        // With both limits off there is nothing to prune.
        if (maxSize == -1 && maxAge == -1) {
            return true;
        }
        try {
            final File[] files = directory.listFiles();
            if (null == files || files.length == 0) {
                return true;
            }
            long size = 0;
            File tmpFile;
            List<File> cacheFiles = new ArrayList<File>();
            for (File file : files) {
                if (null == file || !file.exists()) {
                    continue;
                }
                // Expired files are deleted whatever their size and are left out of the size
                // total.
                if (isExpired(file)) {
                    FileUtils.deleteFile(file);
                    continue;
                }
                // Files are counted only when a size limit is set. With maxSize -1 the list stays
                // empty, so the loop below ends at once on hasNext.
                if (maxSize != -1) {
                    size += file.length();
                    cacheFiles.add(file);
                }
            }
            // Ascending lastModified puts the oldest files first. For example, files of 4, 3 and 5
            // MB from oldest to newest with maxSize 8 MB give size 12; deleting the 4 MB file
            // brings it to 8, which is not above 8, so the loop stops.
            Collections.sort(cacheFiles, new ModifiedTimeComparator());
            // Bounds the number of deletions in one trim to about ten thousand.
            int safeNet = 10000;
            Iterator<File> iterator = cacheFiles.iterator();
            while (size > maxSize && iterator.hasNext()) {
                try {
                    tmpFile = iterator.next();
                    iterator.remove();
                    size -= tmpFile.length();
                    FileUtils.deleteFile(tmpFile);
                } catch (Throwable t) {
                    Logger.logError(t);
                }
                if (--safeNet < 0) {
                    break;
                }
            }
            return true;
        } catch (Throwable t) {
            Logger.logError(t);
        }
        return false;
    }

    /**
     * Age is milliseconds since last modification. With maxAge 86400000, a file modified 25 hours
     * ago is expired.
     */
    private boolean isExpired(File file) {
        return file != null && maxAge != -1
                && System.currentTimeMillis() - file.lastModified() > maxAge;
    }

    /**
     * 按照文件修改日期的先后对文件列表进行排序
     */
    private static class ModifiedTimeComparator implements Comparator {

        @Override
        public int compare(Object obj, Object obj1) {
            return compareByModified((File) obj, (File) obj1);
        }

        /**
         * If reading either timestamp throws, the two files are treated as equal.
         */
        public int compareByModified(File f, File f1) {
            int ret = 0;
            try {
                ret = Long.compare(f.lastModified(), f1.lastModified());
            } catch (Throwable t) {
                Logger.logError(t);
            }
            return ret;
        }

    }

    public abstract File getFile(DownloadRequest request);

    public abstract File getBaseFile(DownloadRequest request);
}
