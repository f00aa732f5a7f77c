package com.selbevik.hmsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HMAdActivityTest {
    private static final String PAGE = "http://127.0.0.1:18090/hm/landing.html";
    private HMAdActivity activity;
    private WebView webView;

    @Before
    public void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HMAdActivity.class).putExtra(HMAdActivity.EXTRA_URL, PAGE);
        activity = Robolectric.buildActivity(HMAdActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.hm_web_view);
    }

    @Test
    public void opensPageAndSendsOtherLinksOutByIntent() {
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://127.0.0.1:18090/next.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?id=1"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("weixin://wap/pay?id=1", sent.getDataString());
    }

    @Test
    public void finishedPageHidesProgressBar() {
        View progress = activity.findViewById(R.id.hm_progress_bar);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void videoShowsFullScreenAndBackHidesIt() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        View video = new View(activity);
        boolean[] hidden = new boolean[2];
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        View full = activity.findViewById(R.id.hm_video_full_view);
        assertEquals(View.VISIBLE, full.getVisibility());
        assertSame(full, video.getParent());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // a second video while one is full screen is ended at once
        chrome.onShowCustomView(new View(activity), () -> hidden[1] = true);
        assertTrue(hidden[1]);
        assertFalse(hidden[0]);

        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, full.getVisibility());
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }
}
