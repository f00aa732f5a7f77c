package com.jalbedor.sdk;

import java.util.TimerTask;

class ReloadTask extends TimerTask {
	private final AdView adView;

	public ReloadTask(AdView adView) {
		super();
		this.adView = adView;
	}

	@Override
	public void run() {
		adView.loadNextAd();
	}
}
