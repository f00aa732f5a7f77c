package com.dordavan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.SmAdPart;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PopADActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        SmAdPart.hits.clear();
    }

    /** Waits until the stand-in got a request that contains part. */
    public static void awaitHit(String part) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            synchronized (SmAdPart.hits) {
                for (String hit : SmAdPart.hits) {
                    if (hit.contains(part)) return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no request with " + part + " in " + SmAdPart.hits);
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void theImageFormReportsItsShowAndClickAndClosesAfterFiveSeconds() throws Exception {
        File img = new File(app.getCacheDir(), "popad.png");
        Files.copy(new File("stubs/files/smad/ad.png").toPath(), img.toPath());
        String report = StubServer.BASE + "smad/report/";
        Intent intent = new Intent(app, PopADActivity.class).putExtra("width", -1).putExtra("objectid", "pv-1")
                .putExtra("imgsrc", img.getPath())
                .putExtra("displayreporturl", report + "show?n=1～" + report + "show?n=2")
                .putExtra("clickreporturl", report + "click")
                .putExtra("link", StubServer.BASE + "smad/landing.html");
        PopADActivity activity = Robolectric.buildActivity(PopADActivity.class, intent).setup().get();

        awaitHit("/smad/report/show?n=1");
        awaitHit("/smad/report/show?n=2");
        awaitHit("{\"action\":\"popad-shown\",\"pvid\":\"pv-1\"}");
        assertFalse(img.exists());

        activity.findViewById(100000).performClick();
        awaitHit("/smad/report/click");
        awaitHit("{\"action\":\"popad-clicked\",\"pvid\":\"pv-1\"}");
        ShadowActivity.IntentForResult page = null;
        for (int i = 0; i < 100 && page == null; i++) {
            Thread.sleep(50);
            page = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertEquals(SMADPage.class.getName(), page.intent.getComponent().getClassName());
        assertEquals(StubServer.BASE + "smad/landing.html", page.intent.getStringExtra("REDIRECT_URI"));
        assertTrue(broadcasts().contains("popadclicked"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(broadcasts().contains("popadclosed"));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theImageFormTakesAClickBroadcastForItsAd() throws Exception {
        File img = new File(app.getCacheDir(), "popad-click.png");
        Files.copy(new File("stubs/files/smad/ad.png").toPath(), img.toPath());
        Intent intent = new Intent(app, PopADActivity.class).putExtra("width", -1).putExtra("objectid", "pv-4")
                .putExtra("imgsrc", img.getPath());
        PopADActivity activity = Robolectric.buildActivity(PopADActivity.class, intent).setup().get();

        app.sendBroadcast(new Intent("clickad").putExtra("adobjectid", "pv-4"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theWebFormShowsThePageOpensALinkInTheAdPageAndClosesWithIt() throws Exception {
        Intent intent = new Intent(app, PopADActivity.class).putExtra("width", 300).putExtra("height", 250)
                .putExtra("objectid", "pv-2").putExtra("page", "<html><body>ad</body></html>");
        PopADActivity activity = Robolectric.buildActivity(PopADActivity.class, intent).setup().get();
        WebView web = activity.findViewById(100000);
        assertEquals("<html><body>ad</body></html>", shadowOf(web).getLastLoadData().data);

        String link = StubServer.BASE + "smad/landing.html";
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        Intent page = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(link, page.getStringExtra("REDIRECT_URI"));
        assertEquals("pop", page.getStringExtra("from"));
        assertEquals("pv-2", page.getStringExtra("pvid"));
        awaitHit("{\"action\":\"popad-clicked\",\"pvid\":\"pv-2\"}");

        shadowOf(activity).receiveResult(page, Activity.RESULT_OK, new Intent());
        assertTrue(broadcasts().contains("addetailclosedforbanner"));
        assertTrue(broadcasts().contains("popadclosed"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theCloseButtonClosesTheWebForm() throws Exception {
        Intent intent = new Intent(app, PopADActivity.class).putExtra("width", 300).putExtra("height", 250)
                .putExtra("objectid", "pv-3").putExtra("page", "<html></html>");
        PopADActivity activity = Robolectric.buildActivity(PopADActivity.class, intent).setup().get();
        ViewGroup root = activity.findViewById(100000000);

        root.getChildAt(1).performClick();
        assertTrue(broadcasts().contains("popadclosed"));
        assertTrue(activity.isFinishing());
    }
}
