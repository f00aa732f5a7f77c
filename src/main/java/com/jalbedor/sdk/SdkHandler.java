/*
 * Delivers SDK results on the main thread. A sender posts a Message whose what is 1 for success or
 * 0 for failure, and whose obj is a ResBean or an InitCallBack; the handler calls the matching
 * success or fail method. A ResBean passes its infoItem to success. Other what values or obj types
 * are ignored.
 */
package com.jalbedor.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class SdkHandler extends Handler {
	/** Answers are handed to the callbacks on the main thread, whichever thread made the handler. */
	public SdkHandler() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 1:
				if (msg.obj != null) {
					if (msg.obj instanceof ResBean) {
						ResBean bean = (ResBean) msg.obj;
						if (bean.infoCallBack != null) {
							bean.infoCallBack.success(bean.infoItem);
						}
					} else if (msg.obj instanceof InitCallBack) {
						InitCallBack callBack = (InitCallBack) msg.obj;
						if (callBack != null) {
							callBack.success();
						}
					}
				}
				break;
			case 0:
				if (msg.obj != null) {
					if (msg.obj instanceof ResBean) {
						ResBean bean = (ResBean) msg.obj;
						if (bean.infoCallBack != null) {
							bean.infoCallBack.fail();
						}
					} else if (msg.obj instanceof InitCallBack) {
						InitCallBack callBack = (InitCallBack) msg.obj;
						if (callBack != null) {
							callBack.fail();
						}
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Pairs a callback with the item that its success call receives.
	 */
	class ResBean {
		InfoCallBack infoCallBack;
		InfoAd.InfoItem infoItem;
	}
}
