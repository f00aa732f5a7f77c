/*
 * Runs tasks on a ThreadPoolExecutor and reports each one to an optional ExecutorCallback just
 * before and just after it runs on its worker thread. The callback can be set or replaced at any
 * time with setCallback, and a null callback turns both hooks off.
 */
package app.thread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CallbackThreadPool extends ThreadPoolExecutor {

    private ExecutorCallback callback;

    public CallbackThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }

    public void setCallback(ExecutorCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        // The callback runs before the superclass hook, on the worker thread that is about to run
        // r.
        if (callback != null) {
            callback.onBeforeExecute(t, r);
        }
        super.beforeExecute(t, r);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        // The superclass hook runs first and the callback second; t is the throwable that ended
        // the task, or null if it finished normally.
        super.afterExecute(r, t);
        if (callback != null) {
            callback.onAfterExecute(r, t);
        }
    }
}
