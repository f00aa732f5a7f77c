/*
 * Shows a web page in an in-app WebView, taking the caption and URL from the launching Intent.
 * onCreate reads the "Name" and "Url" extras and configures the WebView. It installs a client that
 * passes non-web links to other apps, then loads the URL. The caption's back button and the
 * hardware back key both step back through the page history. On the first page, the button shows a
 * toast and the key falls through to the base class.
 */
package com.lorsalix.myreader.Act;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.core.SelfUpdater;

public class ActWebBrowser extends ActivityEx
{
    private WebView webView;

	public ActWebBrowser()
	{
		super(ActWebBrowser.class.getName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_webbrowser);
        
        Intent intent = getIntent();
        String mName = intent.getStringExtra("Name");
        TextView tvCaption = (TextView)findViewById(R.id.labelCaption);
        // Only a non-empty name replaces the caption text.
        if (!mName.isEmpty() && (tvCaption != null)) {
            tvCaption.setText(mName);
        }
        adjustStatusBarSpace((LinearLayout)findViewById(R.id.caption));

        findViewById(R.id.btnGoBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back through page history. On the first page it calls
                // AppCommon.showToast with the end-of-history string instead.
                if (webView!=null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    AppCommon.showToast(R.string.toast_goback_till_the_end);
                }
            }
        });

        String url = intent.getStringExtra("Url");
        webView = (WebView)findViewById(R.id.wvContent);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        // 12 * 1024 * 1024 = 12582912 bytes for the application cache.
        webSettings.setAppCacheMaxSize(12 * 1024 * 1024);
        // If the cache directory can't be read, the exception is ignored and no cache path is set.
        try {
            String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
            webSettings.setAppCachePath(appCachePath);
        } catch (Exception e) {
            // Just Ignore it
        }
        webSettings.setAllowFileAccess(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // The "isSupportZoom" extra, default true, overrides the wide-viewport value set above and
        // also drives setSupportZoom below.
        webSettings.setUseWideViewPort(getIntent().getBooleanExtra("isSupportZoom", true));
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(true);
        // The file-URL access options exist only from JELLY_BEAN on, and the zoom-control options
        // only from HONEYCOMB on, hence the version checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Pinch zoom is built in, but the on-screen zoom buttons are hidden.
            webSettings.setDisplayZoomControls(false);
            webSettings.setSupportZoom(getIntent().getBooleanExtra("isSupportZoom", true));
            webSettings.setBuiltInZoomControls(true);
        }

        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView arg0, String url) {
                // Returning true tells the WebView not to load the URL itself.
                boolean bRet = true;
                // Non-web schemes are handed to other apps
                if (!url.startsWith("http") && !url.startsWith("https")) {
                    try {
                        Intent browser = new Intent("android.intent.action.VIEW", Uri.parse(url));
                        startActivity(browser);
                    } catch (Exception e) {
                        // Just Ignore
                    }
                } else {
                    bRet = super.shouldOverrideUrlLoading(arg0, url);
                }

                return bRet;
            }
        });
        webView.loadUrl(url);
	}

    @Override
    protected void onResume() {
        SelfUpdater su = SelfUpdater.getInstance();
        su.checkUpdate();
        super.onResume();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean used = false;

        // Back goes back one page while history remains; otherwise the key goes to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            used = true;
        } else {
            used = super.onKeyDown(keyCode, event);
        }

		return used;
	}
}
