/*
 * Lazily creates one process-wide executor that owns a HandlerThread; enqueue() posts each Request
 * to that thread, where ExecutorHandler passes it to the thread pool.
 */
package com.braranix.hoclib.net.client;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public class RequestExecutor {
	private static final String logTag = RequestExecutor.class.getName();

	private static volatile RequestExecutor instance;

	private HandlerThread thread = null;
	private Handler handler;

	private RequestExecutor() {
	}

	/**
	 * Double-checked locking: instance is volatile and is assigned only after the thread has
	 * started and the handler exists, so other threads never see a half-built executor.
	 */
	public static RequestExecutor getInstance() {
		if (instance == null) {
			synchronized (RequestExecutor.class) {
				if (instance == null) {
					RequestExecutor executor = new RequestExecutor();
					executor.thread = new HandlerThread(logTag);
					executor.thread.start();
					executor.handler = new ExecutorHandler(executor, executor.thread.getLooper());
					instance = executor;
				}
			}
		}
		return instance;
	}

	public final void enqueue(Request request) {
		Message m = handler.obtainMessage();
		m.what = 0;
		m.obj = request;
		handler.sendMessage(m);
	}
}
