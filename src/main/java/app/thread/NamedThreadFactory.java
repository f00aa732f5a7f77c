/*
 * Makes threads for a pool, naming each one after the pool plus a running number and giving each
 * the pool's priority and its own ThreadGroup. The static poolCount is shared by all factories, so
 * unnamed pools get distinct default names.
 */
package app.thread;

import android.text.TextUtils;

import app.util.log.Logger;

import java.util.Locale;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

    protected static AtomicInteger poolCount = new AtomicInteger(0);
    protected AtomicInteger threadCount = new AtomicInteger(0);

    protected String poolName;
    protected int priority;
    protected ThreadGroup threadGroup;

    public NamedThreadFactory(int threadPriority, String name) {
        if (TextUtils.isEmpty(name)) {
            // poolCount counts every factory built so far, named or not; for example, if two
            // factories already exist, an unnamed one becomes "default2".
            poolName = "default" + poolCount.get();
        } else {
            poolName = name;
        }
        priority = threadPriority;
        threadGroup = new ThreadGroup(poolName);
        poolCount.getAndIncrement();
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = null;
        try {
            // incrementAndGet starts at 1, so threads are named "Global-1", "Global-2" and so on.
            String name = String.format(Locale.getDefault(),"%s-%d", poolName, threadCount.incrementAndGet());
            // A stack size of 0 leaves the choice to the platform.
            t = new Thread(threadGroup, r, name, 0);
            // A new thread takes its daemon flag from the thread that creates it, so the flag is
            // cleared here to keep every pool thread non-daemon.
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            t.setPriority(priority);
        } catch (Exception e) {
            Logger.logError(e);
        }
        // Returns null if the thread could not be set up; the error is logged.
        return t;
    }
}
