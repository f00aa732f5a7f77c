package com.braranix.hoclib.adlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * The WebView that shows one banner ad; it tells the banner listener when the ad is touched.
 */
public class AdWebView extends WebView {
    private AdData ad;
    private AdViewListener bannerListener;

    @SuppressLint("SetJavaScriptEnabled")
    public AdWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
    }

    public void setAd(AdData ad) {
        this.ad = ad;
    }

    public AdData getAd() {
        return ad;
    }

    public void setBannerListener(AdViewListener listener) {
        bannerListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && bannerListener != null && ad != null)
            bannerListener.onAdClick(ad);
        return super.onTouchEvent(event);
    }
}
