package com.jalbedor.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

/**
 * The SDK's banner: a web view showing the banner page the server names (the answer's Url) for
 * one ad location. ReloadTask asks it for the next banner.
 */
public class AdView extends WebView {
	private final String lid;

	public AdView(Context context, String lid) {
		super(context);
		this.lid = lid;
	}

	/** Asks for a banner (burl of the URL list) in the background and shows it. */
	public void loadNextAd() {
		final Context context = getContext().getApplicationContext();
		new Thread() {
			public void run() {
				try {
					URLListContent urls = URLUtils.getURLList(context, System.currentTimeMillis(),
							Utils.getDefaultUserAgentString(context));
					if (urls == null || TextUtils.isEmpty(urls.burl)) return;
					final AdResponse response = (AdResponse) new RequestGeneralAd().sendRequest(
							new AdRequest(urls.burl, lid), context);
					if (response != null && response.getIsShow() == 1 && !TextUtils.isEmpty(response.getUrl())) {
						post(new Runnable() {
							public void run() {
								loadUrl(response.getUrl());
							}
						});
					}
				} catch (Exception e) {
					LogUtils.e(LogUtils.ADTAG, "banner request failed: " + e);
				}
			}
		}.start();
	}
}
