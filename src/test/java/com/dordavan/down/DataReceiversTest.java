package com.dordavan.down;

import static com.jalbedor.sdk.SmAdTesting.await;
import static com.jalbedor.sdk.SmAdTesting.hits;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.dordavan.sdk.SplashADInfo;
import com.jalbedor.sdk.PopAdObject;
import com.jalbedor.sdk.SmAdTesting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

import stubs.StubServer;

/**
 * DataDownLoadReceiver and DataInstallReceiver, reached through the manifest: the reports of the
 * ads awaiting a download or install, each sent once.
 */
@RunWith(RobolectricTestRunner.class)
public class DataReceiversTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final String report = StubServer.BASE + "smad/report?ev=";

    @Before
    public void setUp() throws Exception {
        SmAdTesting.start();
        AdConfig.splashTag = AdConfig.infoTag = AdConfig.popTag = AdConfig.bannerTag = "";
    }

    @Test
    public void downloadCompleteReportsThePendingPopAdOnceAndMovesTheDownloadData() throws Exception {
        AdConfig.popTag = "popad";
        AdConfig.popDownloadPending = true;
        PopAdObject.downloadcomplete1 = report + "down1～" + report + "down2";
        PrefsHelper.putString(context, "7", "data", "{\"url\":\"x.apk\"}");
        PrefsHelper.putString(context, PrefsHelper.DEFAULT_FILE, PrefKeys.downPackKey, "com.example.game");

        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L);
        context.sendBroadcast(done);
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> hits("ev=down1") == 1 && hits("ev=down2") == 1);
        assertFalse(AdConfig.popDownloadPending);
        assertEquals("{\"url\":\"x.apk\"}", PrefsHelper.getString(context, "com.example.game", "data", ""));
        assertEquals("", PrefsHelper.getValue(context, PrefKeys.downPackKey));

        context.sendBroadcast(done);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertEquals(1, hits("ev=down1"));
    }

    @Test
    public void packageAddedReportsTheSplashAndBannerInstalls() throws Exception {
        AdConfig.splashTag = "splash";
        AdConfig.bannerTag = "banner";
        AdConfig.splashInstallPending = AdConfig.bannerInstallPending = true;
        SplashADInfo.installcomplete = report + "inst-splash";
        AdConfig.bannerInstallCompleteUrls = report + "inst-banner";

        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game"));
        // Robolectric delivers no broadcast to receivers that filter on a scheme: the manifest
        // entry is looked up as Android would, then run
        boolean registered = false;
        for (ResolveInfo entry : context.getPackageManager().queryBroadcastReceivers(added, 0))
            registered |= entry.activityInfo.name.equals(DataInstallReceiver.class.getName());
        assertTrue(registered);
        new DataInstallReceiver().onReceive(context, added);
        await(() -> hits("ev=inst-splash") == 1 && hits("ev=inst-banner") == 1);
        assertFalse(AdConfig.splashInstallPending || AdConfig.bannerInstallPending);
    }
}
