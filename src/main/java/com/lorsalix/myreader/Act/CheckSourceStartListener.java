package com.lorsalix.myreader.Act;

import android.view.View;

/**
 * The stop button's listener: binds the activity at creation; every click cancels the checks in
 * flight.
 */
final class CheckSourceStartListener implements View.OnClickListener {
    private final CheckBookSourceActivity activity;

    private CheckSourceStartListener(CheckBookSourceActivity checkBookSourceActivity) {
        this.activity = checkBookSourceActivity;
    }

    public static View.OnClickListener create(CheckBookSourceActivity checkBookSourceActivity) {
        return new CheckSourceStartListener(checkBookSourceActivity);
    }

    @Override
    public void onClick(View view) {
        this.activity.resultHolder.clear();
    }
}
