/*
 * Receives the result of a feedback request on the request thread and turns it into UI work. On
 * success it posts one task that shows the done state and another that finishes the activity 800
 * ms later; on failure it shows a toast with the network error text.
 */
package com.lorsalix.myreader.Act;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.R;

import java.lang.ref.WeakReference;

class FeedbackCallbackImpl implements ActFeedback.FeedbackCallback {
    /**
     * Read by ShowDoneTask and FinishActivityTask so they act only while the activity is still
     * reachable.
     */
    WeakReference<ActivityEx> activityRef;
    final FeedbackClickListener  listener;

    FeedbackCallbackImpl(FeedbackClickListener listener) {
        this.listener       = listener;
        this.activityRef    = new WeakReference<>(listener.activity);
    }

    @Override
    public void onSuccess() {
        if(activityRef.get() != null) {
            listener.activity.postRunnable(new ShowDoneTask(this));
            // The delay leaves the done state visible before the screen closes.
            listener.activity.postRunnableDelayed(new FinishActivityTask(this), 800);
        }
    }

    @Override
    public void onFailure() {
        AppCommon.showToast(AppMain.getInstance().getResources().getString(R.string.feedback_internet_exception));
    }
}
