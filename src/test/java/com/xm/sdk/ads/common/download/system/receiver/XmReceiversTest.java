package com.xm.sdk.ads.common.download.system.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.xm.sdk.ads.common.download.repo.DownloadRepo;
import com.xm.sdk.ads.common.download.system.SystemFileDownloadConfig;
import com.xm.sdk.ads.common.download.system.bean.Download;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class XmReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Download download(long id, String path) {
        SystemFileDownloadConfig config = new SystemFileDownloadConfig();
        config.setFilePath(path);
        Download download = new Download();
        download.setDownloadId(id + "");
        download.setSystemFileDownloadConfig(config);
        DownloadRepo.getInstance().addDownload(download);
        return download;
    }

    private void deliver(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void finishedDownloadIsHandedToRepo() {
        download(7, "/sdcard/Download/ad.zip");
        deliver(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        assertNull(DownloadRepo.getInstance().getDownload("7"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void finishedApkIsOpened() {
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://127.0.0.1:18090/xm/app.apk"));
        long id = manager.enqueue(request);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        download(id, "/sdcard/Download/app.apk");
        deliver(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(manager.getUriForDownloadedFile(id), open.getData());
        assertNotNull(DownloadRepo.getInstance().getDownload(id + ""));
    }

    @Test
    public void notificationClickOpensDownloads() {
        deliver(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void installIsReceived() {
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game"));
        // Robolectric registers manifest receivers by their actions alone, so this one (which
        // also filters on the "package" scheme) is found through the package manager and run.
        // (com.dordavan's DataInstallReceiver takes PACKAGE_ADDED too)
        boolean found = false;
        for (ResolveInfo entry : app.getPackageManager().queryBroadcastReceivers(added, 0)) {
            found |= InstallApkReceiver.class.getName().equals(entry.activityInfo.name);
        }
        assertTrue(found);
        new InstallApkReceiver().onReceive(app, added);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logged |= item.msg.equals("ACTION_PACKAGE_ADDED--packageName>>com.example.game");
        }
        assertTrue(logged);
    }
}
