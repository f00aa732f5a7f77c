/*
 * Handles taps on the feedback action area. It records an analytics event, sends the edit box text
 * through ActFeedback.sendFeedback, hides the soft keyboard, and shows a sending label with an
 * indeterminate ProgressBar appended to the layout. The added ProgressBar also marks a request in
 * progress, blocking further sends until ShowDoneTask removes it.
 */
package com.lorsalix.myreader.Act;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsalix.myreader.R;
import com.lorsalix.myreader.core.Analytics;

class FeedbackClickListener implements View.OnClickListener {
    final ActFeedback activity;
    final LinearLayout actionLayout;
    final TextView     actionView;

    FeedbackClickListener(ActFeedback act, LinearLayout al, TextView av)
    {
        this.activity   = act;
        this.actionLayout = al;
        this.actionView = av;
    }

    @Override
    public void onClick(View v) {

        // The tap is recorded even when it is then ignored.
        Analytics.getInstance().record("UI.Click.ActFeedback.Commit");

        // A second child means a ProgressBar from an earlier tap is still there, so a request is
        // in flight and this tap is dropped.
        if(actionLayout.getChildCount() > 1)
            return;

        final EditText editText = (EditText)activity.findViewById(R.id.editText);
        ActFeedback.sendFeedback(editText.getText().toString(), new FeedbackCallbackImpl(this));

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

        actionView.setText(activity.getResources().getString(R.string.feedback_applying));
        // The spinner is a square of 75% of the layout height, with margins of 12.5% of the label
        // height. For example, an 80 px layout and a 40 px label give a 60 px square with 5 px on
        // each side.
        int h = (int)(actionLayout.getHeight()*0.75f);
        ProgressBar pg = new ProgressBar(activity);
        pg.setIndeterminate(true);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(h, h);
        int margin = (int)(actionView.getHeight()*0.125f);
        llp.rightMargin = margin;
        llp.leftMargin = margin;
        llp.bottomMargin = margin;
        llp.topMargin = margin;
        pg.setLayoutParams(llp);
        actionLayout.addView(pg);
    }

}
