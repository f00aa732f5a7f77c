/*
 * Describes one download: the source url, optional file name, size limit and progress interval,
 * plus the part and target files that DownloadTask fills in from its cache. Identity is the MD5 of
 * the trimmed customKey when that yields a non-empty digest, else the MD5 of the url. hashCode and
 * equals both use it, so two requests for the same url without a customKey compare equal.
 */
package app.download.request;

import android.text.TextUtils;
import android.util.SparseArray;

import app.util.hash.Md5Utils;

import java.io.File;

/**
 * 下载请求
 */
public final class DownloadRequest  {

    /**
     * 自定义key，参与hashCode计算
     */
    private String customKey;

    /**
     * 用于在过程中传递额外信息
     */
    private SparseArray<RequestExtra> extras;

    /**
     * 下载地址
     * 必填
     */
    private String url;
    /**
     * 下载key
     */
    private String key;
    /**
     * 文件大小，默认：-1
     */
    private long sizeLimit = -1;
    /**
     * 本地文件存储名称
     */
    private String fileName;
    /**
     * 进度更新间隔（单位：毫秒），默认1000毫秒
     */
    private int progressIntervalMs = 1000;

    /**
     * 目标存储文件
     */
    private File targetFile;
    /**
     * 临时存储文件
     */
    private File partFile;

    public DownloadRequest(String url) {
        this(url, null);
    }

    public DownloadRequest(String url, String fileName) {
        this(url, fileName, -1, -1);
    }

    /**
     * sizeLimit and progressIntervalMs replace their defaults only when positive, so the shorter
     * constructors passing -1 keep -1 and 1000 ms. key starts as the url and does not affect
     * identity.
     */
    public DownloadRequest(String url, String fileName, long sizeLimit, int progressIntervalMs) {
        this.url = url;
        this.key = this.url;
        this.fileName = fileName;
        if (sizeLimit > 0) {
            this.sizeLimit = sizeLimit;
        }
        if (progressIntervalMs > 0) {
            this.progressIntervalMs = progressIntervalMs;
        }
    }

    public String getCustomKey() {
        return customKey;
    }

    /**
     * The files are set by DownloadTask's constructor, so a request checked before that is
     * invalid.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(url) &&
                hashCode() != 0 &&
                partFile != null &&
                targetFile != null;
    }

    public SparseArray<RequestExtra> getExtras() {
        return extras;
    }

    /**
     * 添加额外信息
     */
    public void putExtra(int code, RequestExtra extra) {
        // extras is created on first use, so getExtras returns null until putExtra has been
        // called; a repeated code replaces the earlier extra.
        if (extras == null) {
            extras = new SparseArray<>();
        }
        extras.put(code, extra);
    }

    /**
     * 设置下载key
     * @param key
     */
    public void setKey(String key) {
        this.key = key;
    }

    public String getUrl() {
        return url;
    }

    public long getSizeLimit() {
        return sizeLimit;
    }

    public String getFileName() {
        return fileName;
    }

    public File getTargetFile() {
        return targetFile;
    }

    public void setTargetFile(File targetFile) {
        this.targetFile = targetFile;
    }

    public File getPartFile() {
        return partFile;
    }

    public void setPartFile(File partFile) {
        this.partFile = partFile;
    }

    public int getProgressIntervalMs() {
        return progressIntervalMs;
    }

    @Override
    public int hashCode() {
        return identityMd5().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality compares the MD5 string that hashCode is built from.
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DownloadRequest)) {
            return false;
        }
        return TextUtils.equals(identityMd5(), ((DownloadRequest) obj).identityMd5());
    }

    private String identityMd5() {
        // Trimming writes back to customKey, so later calls and getCustomKey see the trimmed
        // value.
        if (customKey != null) {
            customKey = customKey.trim();
        }
        if (!TextUtils.isEmpty(customKey)) {
            String md5 = Md5Utils.md5(customKey);
            if (!TextUtils.isEmpty(md5)) {
                return md5;
            }
        }
        String md5 = Md5Utils.md5(url);
        return md5 == null ? "" : md5;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
