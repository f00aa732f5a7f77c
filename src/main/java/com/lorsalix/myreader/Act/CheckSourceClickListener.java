package com.lorsalix.myreader.Act;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

/**
 * The search button's listener: binds the activity and one EditText at creation, and every click
 * starts the check with that field's keyword.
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
        String text = this.text.getText().toString();
        // Empty input falls back to a built-in keyword.
        this.activity.keyword = TextUtils.isEmpty(text) ? "\u6597\u7834\u82cd\u7a79" : text;
        this.activity.startSearch();
    }
}
