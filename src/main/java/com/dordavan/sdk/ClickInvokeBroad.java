package com.dordavan.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The receiver of the "clickad" broadcast; a pop-up ad subclasses it to run its page's click
 * handler.
 */
public class ClickInvokeBroad extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
