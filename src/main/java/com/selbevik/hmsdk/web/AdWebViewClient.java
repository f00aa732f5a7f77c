package com.selbevik.hmsdk.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selbevik.hmsdk.HMAdActivity;
import com.selbevik.hmsdk.util.ActivityHelper;

public class AdWebViewClient extends WebViewClient {

    private AdPageController adPage;
    private HMAdActivity activity;

    /**
     * The same object serves as controller and activity, so adPage must be an HMAdActivity.
     */
    public AdWebViewClient(AdPageController adPage) {
        this.adPage = adPage;
        activity = (HMAdActivity)adPage;
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // http and https URLs return false, so the WebView loads them itself. Any other non-empty
        // scheme goes to the system, and an empty URL also returns false.
        boolean override = false;
        if (!TextUtils.isEmpty(url)) {
            if (url.startsWith("http:") || url.startsWith("https:")) {
                // 继续加载跳转后的url
            } else {
                // 非http(s)的url交给系统处理
                handleUrl(activity, url);
                override = true;
            }
        }
        return override;
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        super.onScaleChanged(view, oldScale, newScale);
        // A zoom jump of more than 7.0 resets the initial scale to oldScale/newScale percent, e.g.
        // 1.0 to 9.0 gives 11.
        if (newScale - oldScale > 7.0) {
            view.setInitialScale((int) ((oldScale / newScale) * 100));
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        if (ActivityHelper.isActivityValid(activity)) {
            adPage.hindProgressBar();
        }
        adPage.addImageClickListener();
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Any SSL error cancels the load.
        handler.cancel();
    }

    private void handleUrl(Activity activity, String url) {
        // Both branches are empty, so every non-http URL, including these, reaches
        // launchBrowserIntent.
        if (url.contains("alipays") || url.contains("weixin://wap/pay")) {

        } else if (url.contains("openapp.jdmobile")) {

        }
        launchBrowserIntent(url);
    }

    private void launchBrowserIntent(String url) {
        // If no app handles the URI, the exception is only printed and the page stays as it is.
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
