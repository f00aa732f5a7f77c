package com.lorsalix.myreader.Act;

import android.view.View;

/**
 * Binds the activity at creation; every click passes it with the clicked view.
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
        CheckBookSourceActivity.access$35200(this.activity, view);
    }
}
