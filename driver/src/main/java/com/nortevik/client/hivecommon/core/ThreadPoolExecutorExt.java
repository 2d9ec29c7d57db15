package com.nortevik.client.hivecommon.core;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The thread pool of a connection. Its threads are daemon threads, so that work left running by a connection
 * the application did not close does not keep the application's JVM alive.
 */
public class ThreadPoolExecutorExt extends ThreadPoolExecutor {

    public ThreadPoolExecutorExt(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, new ThreadFactory() {
            private final ThreadFactory m_default = Executors.defaultThreadFactory();

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = m_default.newThread(r);
                thread.setDaemon(true);
                return thread;
            }
        });
    }
}
