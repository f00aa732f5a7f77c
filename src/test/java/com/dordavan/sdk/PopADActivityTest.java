package com.dordavan.sdk;

import static com.jalbedor.sdk.SmAdTesting.await;
import static com.jalbedor.sdk.SmAdTesting.hits;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;

import com.jalbedor.sdk.SmAdTesting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubs.StubServer;

/** PopADActivity: a pop-up ad from its extras, image and web forms; show and click reports; close. */
@RunWith(RobolectricTestRunner.class)
public class PopADActivityTest {
    private final String report = StubServer.BASE + "smad/report?ev=";

    @Before
    public void setUp() throws Exception {
        SmAdTesting.start();
    }

    private Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), PopADActivity.class).putExtra("objectid", "pv1");
    }

    private boolean sent(String action) {
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (action.equals(i.getAction()))
                return true;
        return false;
    }

    @Test
    public void imageFormShowsReportsAndClickOpensTheLandingPage() throws Exception {
        File img = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pop.png");
        Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(img));
        String landing = StubServer.BASE + "smad/landing.html";
        PopADActivity activity = Robolectric.buildActivity(PopADActivity.class, intent().putExtra("width", -1)
                .putExtra("imgsrc", img.getPath()).putExtra("link", landing)
                .putExtra("displayreporturl", report + "show1～" + report + "show2")
                .putExtra("clickreporturl", report + "click")).setup().get();

        ImageView image = activity.findViewById(100000);
        assertEquals(30, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertFalse(img.exists());
        await(() -> hits("ev=show1") == 1 && hits("ev=show2") == 1 && hits("POST /smad/log {\"action\":\"popad-shown\",\"pvid\":\"pv1\"}") == 1);

        image.performClick();
        await(() -> hits("ev=click") == 1 && hits("\"action\":\"popad-clicked\"") == 1);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(SMADPage.class.getName(), page.getComponent().getClassName());
        assertEquals(landing, page.getStringExtra("REDIRECT_URI"));
        assertEquals("pop", page.getStringExtra("from"));
        assertTrue(sent("popadclicked"));

        // full screen: closes itself after 5 s (and 1 s more)
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(sent("popadclosed"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webFormShowsThePageAndItsCloseButtonCloses() throws Exception {
        String html = "<html><body>pop page</body></html>";
        PopADActivity activity = Robolectric.buildActivity(PopADActivity.class, intent().putExtra("width", 200)
                .putExtra("height", 100).putExtra("page", html)).setup().get();

        WebView web = activity.findViewById(100000);
        assertEquals(html, shadowOf(web).getLastLoadData().data);
        await(() -> hits("\"action\":\"popad-shown\"") == 1);

        ImageView close = (ImageView) ((android.view.ViewGroup) web.getParent()).getChildAt(1);
        close.performClick();
        assertTrue(sent("popadclosed"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linkInThePageOpensTheLandingPageAndItsCloseClosesThePopUp() throws Exception {
        PopADActivity activity = Robolectric.buildActivity(PopADActivity.class, intent().putExtra("width", 200)
                .putExtra("height", 100).putExtra("page", "<a href='x'>ad</a>")).setup().get();
        WebView web = activity.findViewById(100000);
        String landing = StubServer.BASE + "smad/landing.html";
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, landing));
        assertTrue(sent("popadclicked"));
        await(() -> hits("\"action\":\"popad-clicked\"") == 1);

        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(landing, page.getStringExtra("REDIRECT_URI"));
        shadowOf(activity).receiveResult(page, android.app.Activity.RESULT_OK, new Intent());
        assertTrue(sent("addetailclosedforbanner") && sent("popadclosed"));
        assertTrue(activity.isFinishing());
    }
}
