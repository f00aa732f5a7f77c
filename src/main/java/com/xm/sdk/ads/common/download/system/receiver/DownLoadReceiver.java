/*
 * Handles system download-manager broadcasts for downloads started by the SDK. When a download
 * completes, the id from the broadcast is used to find its Download record in DownloadRepo. If the
 * configured file path ends in ".apk", the finished file is opened through DownloadFileHelper;
 * otherwise, or when no config exists, the repository is told the download is complete. A click on
 * the download notification opens the system downloads screen.
 */
package com.xm.sdk.ads.common.download.system.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.my.sxg.core_framework.utils.ObjectUtils;
import com.my.sxg.core_framework.utils.lang.TextHelper;
import com.xm.sdk.ads.common.download.repo.DownloadRepo;
import com.xm.sdk.ads.common.download.system.DownloadFileHelper;
import com.xm.sdk.ads.common.download.system.SystemFileDownloadConfig;
import com.xm.sdk.ads.common.download.system.bean.Download;

public class DownLoadReceiver extends BroadcastReceiver {

    /**
     * Turns a finished download id into a content Uri via DownloadManager and passes it to
     * DownloadFileHelper.openFile; the download manager returns null for an id that did not finish
     * successfully, so nothing opens then.
     */
    private static void openDownloadedFile(Context context, long downloadApkId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (ObjectUtils.isNull(downloadManager)) {
            return;
        }
        Uri uri = downloadManager.getUriForDownloadedFile(downloadApkId);
        if (ObjectUtils.isNull(uri)) {
            return;
        }
        DownloadFileHelper.openFile(context, uri);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TextHelper.isEqual((CharSequence) intent.getAction(), (CharSequence) DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            // -1 is used when the extra is absent; it is still turned into the key "-1", which
            // finds nothing unless such a record exists.
            long downloadApkId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            DownloadRepo downloadRepo = DownloadRepo.getInstance();
            Download download = downloadRepo.getDownload(downloadApkId + "");
            if (ObjectUtils.isNull(download)) {
                return;
            }
            SystemFileDownloadConfig systemFileDownloadConfig = download.getSystemFileDownloadConfig();
            // With no config there is no path to inspect, so the download counts as complete in
            // the repository.
            if (ObjectUtils.isNull(systemFileDownloadConfig)) {
                downloadRepo.onDownloadComplete(downloadApkId + "");
                return;
            }
            String filePath = systemFileDownloadConfig.getFilePath();
            // apk文件直接打开，其他文件交给下载仓库处理
            if (!ObjectUtils.isEmpty(filePath) && TextHelper.endsWith(filePath, Download.APK_SUFFIX)) {
                openDownloadedFile(context, downloadApkId);
                return;
            }
            downloadRepo.onDownloadComplete(downloadApkId + "");
        } else if (TextHelper.isEqual((CharSequence) intent.getAction(), (CharSequence) DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
            // 点击通知
            Intent intentDownloads = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            // A receiver's Context is not an Activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            intentDownloads.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentDownloads);
        }
    }
}
