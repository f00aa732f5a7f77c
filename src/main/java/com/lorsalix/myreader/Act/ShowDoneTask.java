/*
 * Switches the feedback screen to its finished state on the UI thread. It sets the action label,
 * removes the ProgressBar that FeedbackClickListener added at index 1, disables the action layout
 * and shows a toast. Nothing happens if the activity can no longer be reached through the
 * callback's weak reference.
 */
package com.lorsalix.myreader.Act;

import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.R;

class ShowDoneTask extends AppCommon.Task {
    final FeedbackCallbackImpl callback;

    ShowDoneTask(FeedbackCallbackImpl callback) {
        this.callback = callback;
    }

    @Override
    public void execute() {
        ActivityEx activity = callback.activityRef.get();
        if(activity != null) {
            TextView action= (TextView) activity.findViewById(R.id.action);
            action.setText(activity.getResources().getString(R.string.feedback_done));
            LinearLayout ll = (LinearLayout) activity.findViewById(R.id.actionLayout);
            // Checking both the count and the type keeps this from removing anything when no
            // spinner was added.
            if(ll.getChildCount() > 1 && ll.getChildAt(1) instanceof ProgressBar)
                ll.removeViewAt(1);
            ll.setEnabled(false);
            action.setText(R.string.toast_feedback_commit);
            AppCommon.showToast(R.string.toast_feedback_commit);
        }
    }
}
