package com.braranix.hoclib.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.HoclibPart;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        HoclibPart.hits.clear();
        activity = Robolectric.setupActivity(Activity.class);
    }

    /** Idles the main looper until the condition holds (the SDK's requests run on its pool). */
    static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private static boolean hit(String prefix) {
        synchronized (HoclibPart.hits) {
            for (String h : HoclibPart.hits)
                if (h.startsWith(prefix))
                    return true;
        }
        return false;
    }

    /** Attaches an AdView, waits for its banner and lets its page finish as the WebView would. */
    private AdView showBanner() throws Exception {
        final AdView adView = new AdView(activity);
        activity.setContentView(adView);
        await(() -> adView.frontWebView != null);
        adView.adWebClient.onPageFinished(adView.frontWebView, "about:blank");
        return adView;
    }

    @Test
    public void bannerIsRequestedParsedShownAndItsShowUrlsReported() throws Exception {
        AdView adView = showBanner();
        assertTrue(hit("/hoclib/banner?pkg=" + activity.getPackageName()));
        assertSame(adView, adView.frontWebView.getParent());
        assertTrue(shadowOf(adView.frontWebView).getLastLoadDataWithBaseURL().data.contains("hoclib/ad.png"));
        assertEquals(30, adView.requestInterval);
        await(() -> hit("/hoclib/track/show?adId="));
    }

    @Test
    public void clickOpensAdActivityWithTheAdsUrl() throws Exception {
        AdView adView = showBanner();
        String landing = StubServer.BASE + "hoclib/landing.html";
        assertTrue(adView.adWebClient.shouldOverrideUrlLoading(adView.frontWebView, landing));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(landing, intent.getStringExtra("url"));
        assertEquals("hoclib-placeholder-1", intent.getStringExtra(AdKeys.EXTRA_AD_ID));
        await(() -> hit("/hoclib/track/click") && hit("/hoclib/report?type=0&adId=hoclib-placeholder-1"));

        AdActivity page = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = (WebView) ((android.view.ViewGroup) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        assertEquals(landing, shadowOf(webView).getLastLoadedUrl());
        assertTrue(AdActivity.isInit_OK);
    }

    @Test
    public void nextAdLoadsBehindAndTakesTheFrontOnlyWhenItsPageIsReady() throws Exception {
        AdView adView = showBanner();
        AdWebView first = adView.frontWebView;
        adView.sendADRequest();
        await(() -> adView.backWebView != null);
        assertSame(first, adView.frontWebView);
        assertNull(adView.backWebView.getParent());

        adView.adWebClient.onPageFinished(adView.backWebView, "about:blank");
        assertSame(first, adView.backWebView);
        assertNull(first.getParent());
        assertSame(adView, adView.frontWebView.getParent());
    }

    @Test
    public void aLaterPageFinishOfTheNewFrontDoesNotSwapTheOldAdBack() throws Exception {
        AdView adView = showBanner();
        AdWebView first = adView.frontWebView;
        adView.sendADRequest();
        await(() -> adView.backWebView != null);
        adView.adWebClient.onPageFinished(adView.backWebView, "about:blank");
        AdWebView second = adView.frontWebView;

        adView.adWebClient.onPageFinished(second, "about:blank");
        assertSame(second, adView.frontWebView);
        assertSame(adView, second.getParent());
        assertNull(first.getParent());
    }

    private AdWebClient clientFor(AdData ad) {
        AdWebClient client = new AdWebClient(activity);
        client.setAd(ad);
        return client;
    }

    @Test
    public void apkClickStartsTheDownloadServiceInsteadOfAPage() {
        AdData ad = new AdData();
        ad.adId = "a1";
        ad.url = StubServer.BASE + "hoclib/landing.html";
        String apk = StubServer.BASE + "hoclib/app.apk";
        // AppMain binds its CommonService at start-up: not this test's service.
        while (shadowOf(activity).getNextStartedService() != null) ;
        assertTrue(clientFor(ad).shouldOverrideUrlLoading(new WebView(activity), apk));

        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals("b", service.getAction());
        assertEquals(apk, service.getStringExtra(AdKeys.KEY_URL));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void clickModeOneWithoutAnAdUrlOpensTheClickedLink() {
        AdData ad = new AdData();
        ad.clickMode = 1;
        String landing = StubServer.BASE + "hoclib/landing.html";
        assertTrue(clientFor(ad).shouldOverrideUrlLoading(new WebView(activity), landing));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(landing, intent.getStringExtra("url"));
    }

    @Test
    public void snippetAdsSwallowClicks() {
        AdData ad = new AdData();
        ad.adType = 12;
        ad.url = StubServer.BASE + "hoclib/landing.html";
        assertTrue(clientFor(ad).shouldOverrideUrlLoading(new WebView(activity), ad.url));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aFailedReplyShowsNothing() throws Exception {
        AdView adView = new AdView(activity);
        adView.new BannerCallback().onSuccess(261, "{\"code\":1,\"message\":\"no fill\"}", adView.mHandler);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(adView.frontWebView);
        assertEquals(-1, adView.requestInterval);
        assertFalse(adView.mHandler.hasMessages(256));
    }
}
