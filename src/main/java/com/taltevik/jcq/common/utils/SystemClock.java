/*
 * Wraps System.currentTimeMillis as the single clock read by the trace code.
 */
package com.taltevik.jcq.common.utils;

public class SystemClock {

    private SystemClock() {
    }

    /**
     * Milliseconds since the epoch.
     */
    public static long now() {
        return System.currentTimeMillis();
    }
}
