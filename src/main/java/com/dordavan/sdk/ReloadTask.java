/*
 * TimerTask that asks the given AdView to load its next ad each time it runs.
 */
package com.dordavan.sdk;

import com.jalbedor.sdk.AdView;

import java.util.TimerTask;

class ReloadTask extends TimerTask {
	private final AdView mWebView;

	public ReloadTask(AdView mWeb) {
		mWebView = mWeb;
	}

	@Override
	public void run() {
		mWebView.loadNextAd();
	}
}
