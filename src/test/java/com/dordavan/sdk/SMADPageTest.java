package com.dordavan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lorsalix.myreader.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SmAdPart;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SMADPageTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        SmAdPart.hits.clear();
    }

    @Test
    public void loadsTheLandingPageInjectsTheDetailScriptAndCloses() throws Exception {
        String link = StubServer.BASE + "smad/landing.html";
        Intent intent = new Intent(app, SMADPage.class).putExtra("REDIRECT_URI", link).putExtra("has_head", 1)
                .putExtra("from", "pop").putExtra("pvid", "pv-9");
        SMADPage page = Robolectric.buildActivity(SMADPage.class, intent).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
        // the start log fetches the URL list, whose detail script the page runs once loaded
        PopADActivityTest.awaitHit("{\"action\":\"showdetail-start\",\"pushid\":\"banner\"}");

        shadowOf(web).getWebViewClient().onPageFinished(web, link);
        assertEquals("javascript:(new Image()).src='" + StubServer.BASE + "smad/report/detail?pvid=pv-9';",
                shadowOf(web).getLastLoadedUrl());

        page.findViewById(10).performClick();
        Intent closed = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("addetailclosedforpopad", closed.getAction());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());
    }

    @Test
    public void aLoadErrorShowsTheRetryTextAndRetryLoadsThePageAgain() throws Exception {
        String link = StubServer.BASE + "smad/landing.html";
        Intent intent = new Intent(app, SMADPage.class).putExtra("REDIRECT_URI", link);
        SMADPage page = Robolectric.buildActivity(SMADPage.class, intent).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup webLayout = (ViewGroup) root.getChildAt(1);
        WebView web = (WebView) webLayout.getChildAt(0);
        ViewGroup noNetwork = (ViewGroup) webLayout.getChildAt(1);

        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", link);
        assertEquals(android.view.View.VISIBLE, noNetwork.getVisibility());
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());

        noNetwork.getChildAt(1).performClick();
        assertEquals(android.view.View.GONE, noNetwork.getVisibility());
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aDownloadStartedFromTheAdPageIsReportedWhenItCompletes() throws Exception {
        Intent intent = new Intent(app, SMADPage.class).putExtra("REDIRECT_URI", StubServer.BASE + "smad/landing.html")
                .putExtra("from", "pop").putExtra("downloadcomplete", StubServer.BASE + "smad/report/downloadcomplete?pop");
        SMADPage page = Robolectric.buildActivity(SMADPage.class, intent).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
        shadowOf(web).getDownloadListener().onDownloadStart(StubServer.BASE + "download/sample.txt", "", "", "text/plain", 0);
        assertTrue(page.isFinishing());

        // The system's DownloadManager announces the finished download.
        Cursor download = ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
        long id = -1;
        while (download.moveToNext()) id = download.getLong(download.getColumnIndex(DownloadManager.COLUMN_ID));
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        PopADActivityTest.awaitHit("/smad/report/downloadcomplete?pop");
    }
}
