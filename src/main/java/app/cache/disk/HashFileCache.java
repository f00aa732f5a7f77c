/*
 * Names cache files by the lowercase MD5 hex of the request's custom key, or of its URL when that
 * key is null or empty. getFile adds a ".tf" suffix to that name and getBaseFile uses the bare
 * hash, both inside the cache directory.
 */
package app.cache.disk;

import android.text.TextUtils;

import app.download.request.DownloadRequest;
import app.util.hash.Md5Utils;

import java.io.File;

/**
 * 获取硬盘缓存文件
 */
public class HashFileCache extends DiskCache {

    public HashFileCache(String directory, long maxSize, long maxAge) {
        super(directory, maxSize, maxAge);
    }

    public File getFile(DownloadRequest request) {
        String key = request.getCustomKey();
        String originalKey = TextUtils.isEmpty(key) ? request.getUrl() : key;
        return new File(getDirectory(), Md5Utils.md5(originalKey) + ".tf");
    }

    public File getBaseFile(DownloadRequest request) {
        String key = request.getCustomKey();
        String originalKey = TextUtils.isEmpty(key) ? request.getUrl() : key;
        return new File(getDirectory(), Md5Utils.md5(originalKey));
    }

}
