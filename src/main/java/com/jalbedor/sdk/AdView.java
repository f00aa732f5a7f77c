package com.jalbedor.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * A banner of the SDK: a web view showing the banner ad of one ad position (lid).
 */
public class AdView extends FrameLayout {
	private final String lid;
	private final WebView webView;

	public AdView(Context context, String lid) {
		super(context);
		this.lid = lid;
		webView = new WebView(context);
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Asks the server for the next banner on a thread of its own and shows it when it came. */
	public void loadNextAd() {
		final Context context = getContext().getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final AdResponse response = (AdResponse) new RequestGeneralAd().sendRequest(
							new AdRequest(context, lid, true), context);
					if (response != null && response.getUrl() != null) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								webView.loadUrl(response.getUrl());
							}
						});
					}
				} catch (Exception e) {
					LogUtils.i(LogUtils.ADTAG, "banner request failed: " + e);
				}
			}
		}).start();
	}
}
