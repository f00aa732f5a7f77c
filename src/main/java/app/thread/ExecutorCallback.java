/*
 * Hooks that CallbackThreadPool calls around each task, on that task's worker thread.
 */
package app.thread;

public interface ExecutorCallback {

    void onBeforeExecute(Thread t, Runnable r);
    void onAfterExecute(Runnable r, Throwable t);

}
