/*
 * Records one StatsItem's statistics at one moment: the key, the value and times totals, the min,
 * max, mean, median, and 99th and 99.9th percentiles as StatsItem.createSnapshot supplies them,
 * plus the clock time at creation. Every field is set once in the constructor and only read
 * afterwards.
 */
package com.taltevik.jcq.common.statsitics;

import com.taltevik.jcq.common.utils.SystemClock;

public class StatsItemSnapshot {

    private String key;

    private long value;

    private long times;

    private double min;

    private double max;

    private double avg;

    private double median;

    private double tp99;

    private double tp999;

    private long timestamp;

    public StatsItemSnapshot(String key, long value, long times, double min, double max, double avg, double median, double tp99, double tp999) {
        this.key = key;
        this.value = value;
        this.times = times;
        this.min = min;
        this.max = max;
        this.avg = avg;
        this.median = median;
        this.tp99 = tp99;
        this.tp999 = tp999;
        // The timestamp comes from SystemClock.now() when the constructor runs, not from the
        // caller.
        this.timestamp = SystemClock.now();
    }

    public String getKey() {
        return key;
    }

    public long getValue() {
        return value;
    }

    public long getTimes() {
        return times;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public double getAvg() {
        return avg;
    }

    public double getMedian() {
        return median;
    }

    public double getTp99() {
        return tp99;
    }

    public double getTp999() {
        return tp999;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
