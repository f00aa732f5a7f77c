/*
 * Handles messages for an AdActivity: message code 0 sets the static AdActivity.isInit_OK flag to
 * true, shared by every activity instance, and every other code is ignored.
 */
package com.braranix.hoclib.adlib;

import android.os.Handler;
import android.os.Message;

final class AdActivityHandler extends Handler
{

	final AdActivity activity;

	AdActivityHandler(AdActivity param)
	{
		activity = param;
	}

	@Override
	public final void handleMessage(Message paramMessage)
	{
		super.handleMessage(paramMessage);
		switch (paramMessage.what)
		{
		default:
			break;

		case 0:
			AdActivity.isInit_OK = true;
			break;
		}
	}
}
