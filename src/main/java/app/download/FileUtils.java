/*
 * Tests whether a file's last-modified time falls inside a recent window, which DownloadTask uses
 * to tell if a part file is still being written.
 */
package app.download;

import java.io.File;

class FileUtils {

    /**
     * 检查文件是否在指定时间内被修改过（默认12秒内）
     * @param file 要检查的文件
     * @return true如果文件在指定时间内被修改过，否则false
     */
    static boolean isRecentlyModified(File file) {
        // The 12000 ms window matches the sleep in DownloadTask.awaitPartialFile.
        return isModifiedWithin(file, 12000);
    }

    /**
     * 检查文件是否在指定时间内被修改过
     *
     * @param file      要检查的文件
     * @param duration  时间阈值
     * @return true如果文件在指定时间内被修改过，否则false
     */
    private static boolean isModifiedWithin(File file, int duration) {
        // Null, missing files and any exception give false. The test is strict: a file changed
        // 5000 ms ago passes a 12000 ms window, one changed exactly 12000 ms ago does not.
        boolean isModified = false;
        do {
            try {
                if (file == null) {
                    break;
                }
                // 检查文件是否存在
                if (!file.exists()) {
                    break;
                }

                // 获取当前时间
                long currentTime = System.currentTimeMillis();
                // 获取文件的最后修改时间
                long lastModifiedTime = file.lastModified();
                // 计算文件最后修改时间与当前时间的差值
                long diff = currentTime - lastModifiedTime;

                // 判断文件是否在指定时间内被修改过
                if (diff < duration) {
                    isModified = true;
                }
            } catch (Throwable ignore) {
            }
        } while (false);
        return isModified;
    }
}
