package com.braranix.hoclib.adlib;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.braranix.hoclib.adlib.net.AdRequestSender;
import com.braranix.hoclib.adlib.utils.AdLog;
import com.braranix.hoclib.config.Config;

import java.lang.ref.WeakReference;

/**
 * The banner view. Once attached to a window it requests a banner from the SDK's server, shows
 * the ad's page and reports its show URLs; an ad with an interval is replaced every interval
 * seconds, the next ad loading in the back web view until its page is ready.
 */
public class AdView extends FrameLayout {
    private static final int MSG_REQUEST = 256;
    private static final int MSG_SHOW = 261;

    /** Seconds between requests; -1: no refresh. */
    int requestInterval = -1;
    View adbanner;
    Handler mHandler;
    AdWebView frontWebView;
    AdWebView backWebView;
    WeakReference<Context> contextWeakReference;
    AdWebClient adWebClient;
    AdViewListener adListener;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Config.init(context);
        contextWeakReference = new WeakReference<Context>(context);
        adbanner = this;
        mHandler = new AdViewHandler(this);
        adWebClient = new AdWebClient(context);
        adWebClient.listener = new AdPageListener() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onFinished() {
                showLoadedAd();
            }
        };
    }

    public void setAdListener(AdViewListener listener) {
        adListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        sendADRequest();
    }

    @Override
    protected void onDetachedFromWindow() {
        requestInterval = -1;
        mHandler.removeMessages(MSG_REQUEST);
        super.onDetachedFromWindow();
    }

    void sendADRequest() {
        Context context = contextWeakReference.get();
        if (context == null)
            return;
        String url = Config.globalUrl + "banner?pkg=" + context.getPackageName();
        if (DeviceInfo.params != null)
            url = url + "&" + DeviceInfo.params;
        AdRequestSender.send(url, MSG_SHOW, new BannerCallback(), mHandler);
    }

    /**
     * A loaded page is shown: a finished back view takes the front's place, and a front view that
     * is not yet shown is added and its show URLs are reported.
     */
    private void showLoadedAd() {
        if (backWebView != null && backWebView.getParent() == null && backWebView.getAd() != null
                && frontWebView != null && frontWebView.getParent() != null) {
            AdWebView next = backWebView;
            removeView(frontWebView);
            backWebView = frontWebView;
            // The recycled view keeps no ad until the next one loads, so it is not swapped back.
            backWebView.setAd(null);
            frontWebView = next;
        }
        if (frontWebView == null || frontWebView.getParent() != null)
            return;
        addView(frontWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        AdData ad = frontWebView.getAd();
        for (String url : ad.showUrls)
            AdRequestSender.send(url, MSG_SHOW, new AdRequestCallback(), null);
        if (adListener != null)
            adListener.onAdShow(ad);
    }

    /**
     * Parses the banner reply; an ad with a page goes to the handler, and its interval (seconds)
     * starts the refresh.
     */
    final class BannerCallback extends AdRequestCallback {
        @Override
        public void onSuccess(int what, String body, Object obj) {
            AdData ad = (AdData) new AdParser().parse(body);
            if (ad.code != 0 || TextUtils.isEmpty(ad.html)) {
                AdLog.log(AdView.class.getSimpleName(), "no ad: " + ad.code + " " + ad.message);
                return;
            }
            Handler handler = (Handler) obj;
            handler.obtainMessage(what, ad).sendToTarget();
            try {
                int interval = TextUtils.isEmpty(ad.interval) ? -1 : Integer.parseInt(ad.interval);
                if (interval > 0 && requestInterval == -1) {
                    requestInterval = interval;
                    handler.sendEmptyMessageDelayed(MSG_REQUEST, interval * 1000L);
                }
            } catch (NumberFormatException e) {
                AdLog.log(AdView.class.getSimpleName(), "interval " + ad.interval);
            }
        }

        @Override
        public void onFailure(int what, int statusCode, Object obj) {
            AdLog.log(AdView.class.getSimpleName(), "request failed: " + statusCode);
        }
    }

    /**
     * The banner pages keep WebChromeClient's default handling.
     */
    class AdWebChromeClient extends WebChromeClient {
    }
}
