package com.jalbedor.sdk;

/**
 * The answer of an info-ad request (InfoAd.loadAd), given on the main thread by SdkHandler:
 * success with the item the server sent, or fail when no answer could be had.
 */
public interface InfoCallBack {
	void success(InfoAd.InfoItem infoItem);

	void fail();
}
