/*
 * Routes messages for the progress handler into VideoProgressThread.handleProgressMessage and
 * returns true only when that method recognised the message's what code.
 */
package com.braranix.hoclib.adlib.widget;

import android.os.Handler;
import android.os.Message;

final class ProgressHandlerCallback implements Handler.Callback {
	final VideoProgressThread owner;

	  ProgressHandlerCallback(VideoProgressThread owner) {
	    this.owner = owner;
	   }

	@Override
	public final boolean handleMessage(Message msg) {
		return owner.handleProgressMessage(msg);
	}
}
