package com.jalbedor.sdk;

/**
 * The answer of the SDK's app check (LogUtils.verifyApp), given on the main thread by SdkHandler.
 */
public interface InitCallBack {
	void success();

	void fail();
}
