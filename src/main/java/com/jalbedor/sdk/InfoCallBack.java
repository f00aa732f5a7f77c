package com.jalbedor.sdk;

/**
 * Receives the answer of an info-ad request on the main thread (posted through SdkHandler).
 */
public interface InfoCallBack {
	void success(InfoAd.InfoItem infoItem);

	void fail();
}
