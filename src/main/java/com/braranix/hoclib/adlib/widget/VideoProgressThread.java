/*
 * Polls the ad's video view once a second on its own looper thread and reports position and
 * duration, in whole seconds, to every listener through a second handler. run() prepares a looper,
 * creates controlHandler and posts the first MSG_PLAY. Each MSG_PLAY reads the view, posts a
 * progress message and re-posts itself after 1000 ms until stopProgress() queues MSG_STOP.
 * progressHandler is created in the constructor, so listener callbacks run on the constructing
 * thread's looper, not on this thread.
 */
package com.braranix.hoclib.adlib.widget;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;

public final class VideoProgressThread extends Thread {
	private static final int MSG_PLAY = 1;
	private static final int MSG_STOP = 2;
	/**
	 * Shares the value 1 with MSG_PLAY without clashing, because it is only sent to
	 * progressHandler and MSG_PLAY only to controlHandler.
	 */
	private static final int MSG_CONTROL_SIZE = 1;

	private boolean playStarted;

	private List<VideoListener> mVideoListener;
	private AdDriver mAdView;

	private Handler progressHandler;
	private volatile Handler controlHandler;
	private volatile boolean stopRequested;

	public VideoProgressThread(AdDriver adView, List<VideoListener> listener) {
		mAdView = adView;
		mVideoListener = listener;
		setName("TVASTVideoProgressThread");
		// Handler(Callback) binds to the constructing thread's looper and throws if that thread
		// has none.
		progressHandler = new Handler(new ProgressHandlerCallback(this));
	}

	public final void stopProgress() {
		stopRequested = true;
		if (controlHandler != null) {
			// Placed ahead of any queued poll so the loop quits without another tick. If run()
			// has not yet created controlHandler, run() sees the request and does not poll.
			controlHandler.sendMessageAtFrontOfQueue(Message.obtain(
					controlHandler, MSG_STOP));
		}
	}

	public final void run() {
		Looper.prepare();
		controlHandler = new Handler(new ControlHandlerCallback(this));
		if (stopRequested) {
			return;
		}
		controlHandler.sendEmptyMessage(MSG_PLAY);
		Looper.loop();
	}

	protected final boolean handleControlMessage(Message msg) {
		switch (msg.what) {
		case MSG_PLAY:
			// An IllegalStateException from the view skips this tick's report, but the next poll
			// is still scheduled below.
			try {
				if (mAdView.getVideoView().isPlaying()) {
					// Integer division truncates, so a position of 12,750 ms and a duration of
					// 30,400 ms arrive as arg1 12 and arg2 30.
					Message msgtosend = Message.obtain(progressHandler,
							VideoProgressThread.MSG_CONTROL_SIZE, mAdView
									.getVideoView().getCurrentPosition() / 1000,
							mAdView.getVideoView().getDuration() / 1000);
					progressHandler.sendMessage(msgtosend);
				}
			} catch (IllegalStateException e) {
			}
			controlHandler.sendEmptyMessageDelayed(MSG_PLAY, 1000);
			return true;
		case MSG_STOP:
			// Drops the pending delayed MSG_PLAY, and quitting the looper ends Looper.loop() and
			// with it run().
			controlHandler.removeCallbacksAndMessages(null);
			Looper.myLooper().quit();
			return true;
		}
		return false;
	}

	protected final boolean handleProgressMessage(Message msg) {
		switch (msg.what) {
		case VideoProgressThread.MSG_CONTROL_SIZE:
			int pos = msg.arg1;
			int duration = msg.arg2;

			for (VideoListener listener : mVideoListener) {
				listener.onVideoProgress(mAdView, pos, duration);
			}

			// playStarted is only touched on progressHandler's thread, so onVideoPlay fires once
			// per instance, on the first report whose position is at least one second.
			if (!playStarted && pos > 0) {
				playStarted = true;

				for (VideoListener listener : mVideoListener) {
					listener.onVideoPlay(mAdView);
				}
			}
			return true;

		default:
			break;
		}
		return false;
	}
}
