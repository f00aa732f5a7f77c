package com.braranix.hoclib.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's shared worker threads for network work.
 */
public final class ThreadPool
{
    private static volatile ThreadPool instance;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private ThreadPool()
    {
    }

    public static ThreadPool getInstance()
    {
        if (instance == null)
        {
            synchronized (ThreadPool.class)
            {
                if (instance == null)
                    instance = new ThreadPool();
            }
        }
        return instance;
    }

    public final void execute(Runnable runnable)
    {
        executor.execute(runnable);
    }
}
