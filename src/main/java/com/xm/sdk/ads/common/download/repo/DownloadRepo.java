package com.xm.sdk.ads.common.download.repo;

import com.xm.sdk.ads.common.download.system.bean.Download;

import java.util.HashMap;
import java.util.Map;

/**
 * The system downloads in progress, by their DownloadManager id as decimal text.
 */
public class DownloadRepo {

    private static final DownloadRepo INSTANCE = new DownloadRepo();

    private final Map<String, Download> downloads = new HashMap<>();

    public static DownloadRepo getInstance() {
        return INSTANCE;
    }

    public synchronized void addDownload(Download download) {
        downloads.put(download.getDownloadId(), download);
    }

    public synchronized Download getDownload(String downloadId) {
        return downloads.get(downloadId);
    }

    /** A finished download is no longer in progress. */
    public synchronized void onDownloadComplete(String downloadId) {
        downloads.remove(downloadId);
    }
}
