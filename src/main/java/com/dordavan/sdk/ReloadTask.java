package com.dordavan.sdk;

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
