package com.dordavan.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the "clickad" broadcast (an ad to be clicked, by its object id); the ad views subclass
 * it.
 */
public class ClickInvokeBroad extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
