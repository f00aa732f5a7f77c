package com.jalbedor.sdk;

/**
 * The SDK's debug log (tag "SMSDK").
 */
class Log {
	static void d(String msg) {
		if (LogUtils.DDBG) android.util.Log.d("SMSDK", msg);
	}
}
