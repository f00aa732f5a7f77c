package com.selbevik.hmsdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.selbevik.hmsdk.web.AdPageController;
import com.selbevik.hmsdk.web.AdWebViewClient;
import com.selbevik.hmsdk.web.VideoChromeClient;

/**
 * The ad's landing page: a web view with a load progress bar, and a full-screen view for the
 * page's videos. The page address comes in the extra {@link #EXTRA_URL}.
 */
public class HMAdActivity extends Activity implements AdPageController {
    public static final String EXTRA_URL = "url";

    private WebView webView;
    private ProgressBar progressBar;
    private FrameLayout videoFullView;
    private VideoChromeClient chromeClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hm_activity_ad);
        webView = findViewById(R.id.hm_web_view);
        progressBar = findViewById(R.id.hm_progress_bar);
        videoFullView = findViewById(R.id.hm_video_full_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new ImageClick(), "hmImage");
        webView.setWebViewClient(new AdWebViewClient(this));
        chromeClient = new VideoChromeClient(this);
        webView.setWebChromeClient(chromeClient);
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    public ViewGroup getVideoFullView() {
        return videoFullView;
    }

    public void fullViewAddView(View view) {
        videoFullView.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void startProgress(int progress) {
        progressBar.setProgress(progress);
        if (progress < 100) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hindProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    /** Each picture of the page, when tapped, sends its address out as a link. */
    @Override
    public void addImageClickListener() {
        webView.evaluateJavascript("(function(){var imgs=document.getElementsByTagName('img');"
                + "for(var i=0;i<imgs.length;i++){imgs[i].onclick=function(){window.hmImage.openImage(this.src);};}})()", null);
    }

    @Override
    public void showWebView() {
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hindWebView() {
        webView.setVisibility(View.GONE);
    }

    @Override
    public void showVideoFullView() {
        videoFullView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hindVideoFullView() {
        videoFullView.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        if (chromeClient.isCustomViewShowing()) {
            chromeClient.onHideCustomView();
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }

    private class ImageClick {
        @JavascriptInterface
        public void openImage(String src) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(src)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
