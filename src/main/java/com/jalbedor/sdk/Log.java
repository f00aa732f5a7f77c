package com.jalbedor.sdk;

/**
 * The SDK's debug log.
 */
class Log {
	static void d(String msg) {
		if (LogUtils.DDBG) android.util.Log.d(LogUtils.ADTAG, msg);
	}
}
