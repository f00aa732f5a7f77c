/*
 * Forwards each message reaching its handler to VideoProgressThread.handleControlMessage and
 * returns that method's handled flag.
 */
package com.braranix.hoclib.adlib.widget;

import android.os.Handler;
import android.os.Message;

final class ControlHandlerCallback implements Handler.Callback {
	final VideoProgressThread owner;

	ControlHandlerCallback(VideoProgressThread owner) {
		this.owner = owner;
	}

	@Override
	public final boolean handleMessage(Message msg) {
		return owner.handleControlMessage(msg);
	}
}
