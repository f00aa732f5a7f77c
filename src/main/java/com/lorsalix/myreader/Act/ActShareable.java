package com.lorsalix.myreader.Act;

import com.lorsalix.myreader.AppCommon;

/**
 * A screen that may show the share dialog (NoticeDialogScheduler tests for it). While it is in
 * front it calls onExecute once a minute, for screens that act on time passing (the reader
 * releases its idle wake lock there).
 */
public class ActShareable extends ActivityEx {

    private static final long   EXECUTE_INTERVAL    = 60 * 1000L;

    /** Counts resumes and pauses: a tick of an earlier resume stops. */
    private int                 generation;

    public ActShareable(String pageName) {
        super(pageName);
    }

    /** Runs the task on the UI thread. */
    public void sendNotify(AppCommon.Task task) {
        postRunnable(task);
    }

    public void onExecute() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        final int current = ++generation;
        postRunnableDelayed(new AppCommon.Task() {
            @Override
            public void execute() {
                if (current == generation) {
                    onExecute();
                    postRunnableDelayed(this, EXECUTE_INTERVAL);
                }
            }
        }, EXECUTE_INTERVAL);
    }

    @Override
    protected void onPause() {
        generation++;
        super.onPause();
    }
}
