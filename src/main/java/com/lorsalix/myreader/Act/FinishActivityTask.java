/*
 * Closes the feedback activity when run, provided the callback's weak reference still points to
 * it.
 */
package com.lorsalix.myreader.Act;

import com.lorsalix.myreader.AppCommon;

class FinishActivityTask extends AppCommon.Task {
    final FeedbackCallbackImpl callback;

    FinishActivityTask(FeedbackCallbackImpl callback) {
        this.callback = callback;
    }

    @Override
    public void execute() {
        ActivityEx activity = callback.activityRef.get();
        if(activity != null)
            activity.finish();
    }
}
