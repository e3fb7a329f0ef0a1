/*
 * Names the threads of a pool with a shared prefix and a counter, so each name is distinct within
 * one factory.
 */
package com.taltevik.jcq.common.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Names threads prefix plus a running index, e.g. "AckMessageThread_0", "AckMessageThread_1".
 */
public class ThreadFactoryImpl implements ThreadFactory {

    private final AtomicLong threadIndex = new AtomicLong(0);

    private final String threadNamePrefix;

    public ThreadFactoryImpl(String threadNamePrefix) {
        this.threadNamePrefix = threadNamePrefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        // The prefix is used as given, with no separator added, and numbering starts at 0.
        return new Thread(r, threadNamePrefix + threadIndex.getAndIncrement());
    }
}
