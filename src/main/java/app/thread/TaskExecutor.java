/*
 * Wraps a CallbackThreadPool built with a NamedThreadFactory at normal priority, and logs rather
 * than throws any exception raised while handing off a task. setCallback returns this so it can be
 * chained after construction.
 */
package app.thread;

import app.util.log.Logger;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

    private NamedThreadFactory threadFactory;
    private CallbackThreadPool executor;

    public TaskExecutor(String name) {
        threadFactory = new NamedThreadFactory(Thread.NORM_PRIORITY, name);
        // With no core threads and a SynchronousQueue, each task goes straight to an idle thread
        // or to a new one, without any limit; threads idle for 60 seconds are ended.
        executor = new CallbackThreadPool(0, Integer.MAX_VALUE,
                60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                threadFactory);
    }

    public TaskExecutor() {
        this("Global");
    }

    public TaskExecutor setCallback(ExecutorCallback callback) {
        if (executor != null) {
            executor.setCallback(callback);
        }
        return this;
    }

    public void execute(Runnable r) {
        try {
            executor.execute(r);
        } catch (Exception e) {
            Logger.logError(e);
        }
    }
}
