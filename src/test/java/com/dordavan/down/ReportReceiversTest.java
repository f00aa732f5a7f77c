package com.dordavan.down;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dordavan.sdk.PopADActivityTest;
import com.jalbedor.sdk.PopAdObject;
import com.lorsalix.myreader.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SmAdPart;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ReportReceiversTest {
    private static final String REPORT = StubServer.BASE + "smad/report/";
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        AdConfig.splashTag = AdConfig.infoTag = AdConfig.popTag = AdConfig.bannerTag = "";
        SmAdPart.hits.clear();
    }

    private int reports() {
        int n = 0;
        synchronized (SmAdPart.hits) {
            for (String hit : SmAdPart.hits) {
                if (hit.startsWith("/smad/report/")) n++;
            }
        }
        return n;
    }

    @Test
    public void aCompletedDownloadSendsThePendingAdsReportsOnceAndKeepsItsData() throws Exception {
        AdConfig.popTag = "popad";
        AdConfig.popDownloadPending = true;
        AdConfig.bannerDownloadPending = true; // banner not active: its tag is empty
        PopAdObject.downloadcomplete1 = REPORT + "downloadcomplete?n=1～" + REPORT + "downloadcomplete?n=2";
        AdConfig.bannerDownloadCompleteUrls = REPORT + "downloadcomplete?banner";
        PrefsHelper.putString(app, "7", "data", "d7");
        PrefsHelper.putValue(app, PrefKeys.downPackKey, "game.apk");

        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L);
        app.sendBroadcast(done);
        shadowOf(Looper.getMainLooper()).idle();
        PopADActivityTest.awaitHit("/smad/report/downloadcomplete?n=1");
        PopADActivityTest.awaitHit("/smad/report/downloadcomplete?n=2");
        assertEquals("d7", PrefsHelper.getString(app, "game.apk", "data", ""));
        assertNull(PrefsHelper.getValue(app, PrefKeys.downPackKey));

        app.sendBroadcast(done);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        assertEquals(2, reports());
        assertFalse(AdConfig.popDownloadPending);
    }

    @Test
    public void anInstalledPackageSendsThePendingAdsInstallReports() throws Exception {
        AdConfig.bannerTag = "banner";
        AdConfig.bannerInstallPending = true;
        AdConfig.bannerInstallCompleteUrls = REPORT + "installcomplete?banner";

        // addressed to the receiver: Robolectric matches no manifest filter with a data scheme
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game"))
                .setClass(app, DataInstallReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        PopADActivityTest.awaitHit("/smad/report/installcomplete?banner");
        assertFalse(AdConfig.bannerInstallPending);
    }
}
