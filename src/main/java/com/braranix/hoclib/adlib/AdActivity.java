package com.braranix.hoclib.adlib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braranix.hoclib.adlib.utils.AdLog;

/**
 * The SDK's in-app browser: shows the page of a clicked ad (extra "url"; EXTRA_AD_ID names the
 * ad) under a bar with a close button.
 */
public class AdActivity extends Activity {
    public static boolean isInit_OK = false;

    private final Handler handler = new AdActivityHandler(this);
    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        AdLog.log(AdActivity.class.getSimpleName(), url + " ad " + getIntent().getStringExtra(AdKeys.EXTRA_AD_ID));
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        float density = getResources().getDisplayMetrics().density;

        TextView close = new TextView(this);
        close.setText("关闭");
        close.setTextSize(16);
        close.setTextColor(Color.WHITE);
        close.setBackgroundColor(Color.rgb(0x30, 0x60, 0xC0));
        close.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        close.setPadding((int) (12 * density), 0, (int) (12 * density), 0);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(close, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (44 * density)));

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new AdWebChromeClient());
        root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        webView.loadUrl(url);
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (webView != null)
            webView.destroy();
        super.onDestroy();
    }

    /**
     * Shows a page's alert() in a dialog; the page goes on at once and the button only dismisses.
     */
    final class AdWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            new AlertDialog.Builder(AdActivity.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DismissClickListener(this))
                    .show();
            result.confirm();
            return true;
        }
    }
}
