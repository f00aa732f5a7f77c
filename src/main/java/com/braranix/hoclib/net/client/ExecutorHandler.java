/*
 * Runs on RequestExecutor's handler thread and hands each what-0 message carrying a Request to the
 * shared ThreadPool as a RequestTask; any other message is ignored.
 */
package com.braranix.hoclib.net.client;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.braranix.hoclib.executor.ThreadPool;

final class ExecutorHandler extends Handler {
	final RequestExecutor executor;

	ExecutorHandler(RequestExecutor executor, Looper looper) {
		super(looper);
		this.executor = executor;
	}

	@Override
	public final void handleMessage(Message message) {
		switch (message.what) {
		case 0:
			if ((message.obj != null)
					&& (message.obj instanceof Request)) {
				ThreadPool.getInstance().execute(new RequestTask(executor, (Request) message.obj));
			}
			break;
		default:
			break;
		}
	}
}
