package com.jalbedor.sdk;

/**
 * Receives the result of the SDK's app check (LogUtils.verifyApp) on the main thread.
 */
public interface InitCallBack {
	void success();

	void fail();
}
