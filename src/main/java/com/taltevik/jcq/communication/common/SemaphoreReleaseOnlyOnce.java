package com.taltevik.jcq.communication.common;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Releases the wrapped permit at most once, however often release is called. A null semaphore
 * makes release a no-op.
 */
public class SemaphoreReleaseOnlyOnce {

    private final AtomicBoolean released = new AtomicBoolean(false);

    private final Semaphore semaphore;

    public SemaphoreReleaseOnlyOnce(Semaphore semaphore) {
        this.semaphore = semaphore;
    }

    public void release() {
        if (this.semaphore != null && this.released.compareAndSet(false, true)) {
            this.semaphore.release();
        }
    }
}
