package com.dordavan.sdk;

import static com.jalbedor.sdk.SmAdTesting.await;
import static com.jalbedor.sdk.SmAdTesting.hits;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalbedor.sdk.SmAdTesting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import stubs.StubServer;

/** SMADPage: the ad's landing page, its load report, the no-network retry, and its close. */
@RunWith(RobolectricTestRunner.class)
public class SMADPageTest {
    private final String landing = StubServer.BASE + "smad/landing.html";
    private SMADPage page;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        SmAdTesting.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SMADPage.class).putExtra("REDIRECT_URI", landing)
                .putExtra("has_head", 1).putExtra("from", "pop").putExtra("pvid", "pv1");
        page = Robolectric.buildActivity(SMADPage.class, intent).setup().get();
        LinearLayout root = (LinearLayout) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
    }

    @Test
    public void loadsTheLandingPageReportsItAndClosesFromTheTopBar() throws Exception {
        ShadowWebView shadow = shadowOf(web);
        assertEquals(landing, shadow.getLastLoadedUrl());
        await(() -> hits("\"action\":\"showdetail-start\"") == 1 && hits("POST /smad/log requestJson=") == 1);

        // loaded: the URL list's djs runs with this ad's pvid; its report reaches the stand-in
        shadow.getWebViewClient().onPageFinished(web, landing);
        assertEquals("javascript:new Image().src='" + StubServer.BASE + "smad/report?action=showdetail-done&pvid=pv1';",
                shadow.getLastLoadedUrl());

        View close = page.findViewById(10);
        close.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());
        Intent closed = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("addetailclosedforpopad", closed.getAction());
    }

    @Test
    public void loadErrorShowsTheNoNetworkMessageAndItsRetryReloads() throws Exception {
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "no network", landing);
        ViewGroup noNetwork = (ViewGroup) ((ViewGroup) web.getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, noNetwork.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals("网络信号不佳，无法打开网页", ((TextView) noNetwork.getChildAt(0)).getText().toString());

        noNetwork.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(landing, shadowOf(web).getLastLoadedUrl());
    }
}
