package com.lorsalix.myreader.Act;

import android.view.View;
import android.widget.EditText;

/**
 * Binds the activity and one EditText at creation, so every click passes that same field along
 * with the clicked view.
 */
final class CheckSourceClickListener implements View.OnClickListener {
    private final CheckBookSourceActivity activity;
    private final EditText text;

    private CheckSourceClickListener(CheckBookSourceActivity checkBookSourceActivity, EditText editText) {
        this.activity = checkBookSourceActivity;
        this.text = editText;
    }

    public static View.OnClickListener create(CheckBookSourceActivity checkBookSourceActivity, EditText editText) {
        return new CheckSourceClickListener(checkBookSourceActivity, editText);
    }

    @Override
    public void onClick(View view) {
        CheckBookSourceActivity.access$32900(this.activity, this.text, view);
    }
}
