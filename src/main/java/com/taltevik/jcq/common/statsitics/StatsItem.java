/*
 * Accumulates, per key, running totals of values and counts plus a histogram of recent values, and
 * turns them into StatsItemSnapshot records. add feeds all three; createSnapshot captures the
 * totals and histogram statistics, zeroes the totals and keeps only the latest 10 snapshots;
 * getSnapshotList hands pending snapshots to the reader.
 */
package com.taltevik.jcq.common.statsitics;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.SlidingTimeWindowReservoir;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class StatsItem {

    private final CopyOnWriteArrayList<StatsItemSnapshot> snapshotList;

    private String key;

    private AtomicLong value;

    private AtomicLong times;

    private Histogram histogram;

    public StatsItem(String key) {
        this.key = key;
        this.value = new AtomicLong();
        this.times  = new AtomicLong();
        snapshotList = new CopyOnWriteArrayList<>();
        // The reservoir keeps only samples from the last 60 seconds, so min, max, mean and
        // percentiles describe that window, not the item's whole lifetime.
        histogram = new Histogram(new SlidingTimeWindowReservoir(60 * 1000, TimeUnit.MILLISECONDS));
    }

    public String getKey() {
        return key;
    }

    public long getValue() {
        return this.value.get();
    }

    public long getTimes() {
        return times.get();
    }

    public double getMin() {
        return histogram.getSnapshot().getMin();
    }

    public double getMax() {
        return histogram.getSnapshot().getMax();
    }

    public double getAvg() {
        return histogram.getSnapshot().getMean();
    }

    public double getMedian() {
        return histogram.getSnapshot().getMedian();
    }

    public double getTP99() {
        return histogram.getSnapshot().get99thPercentile();
    }

    public double getTP999() {
        return histogram.getSnapshot().get999thPercentile();
    }

    /**
     * Each call is recorded in the histogram as one sample of the value passed, not as value
     * divided by times: add(300, 3) adds 300 to value and 3 to times but stores a single sample of
     * 300.
     */
    public void add(long value, long times) {
        this.value.addAndGet(value);
        this.times.addAndGet(times);
        histogram.update(value);
    }

    /**
     * Drains the list. Each snapshot is returned once, and a later call sees only snapshots
     * created after it: only the copied ones are removed, so one added meanwhile stays.
     */
    public List<StatsItemSnapshot> getSnapshotList() {
        List<StatsItemSnapshot> newSnapshotList = new ArrayList<>(this.snapshotList);
        this.snapshotList.removeAll(newSnapshotList);
        return newSnapshotList;
    }

    public void createSnapshot() {
        // getAndSet(0) reads and clears each total in one atomic step, so a concurrent add is
        // counted in exactly one snapshot; each statistic getter takes its own histogram snapshot.
        StatsItemSnapshot snapshot = new StatsItemSnapshot(key, value.getAndSet(0), times.getAndSet(0), getMin(), getMax(), getAvg(), getMedian(), getTP99(), getTP999());
        this.snapshotList.add(snapshot);
        // 只保存最近10个snapshot的快照
        if (this.snapshotList.size() > 10) {
            this.snapshotList.remove(0);
        }
    }
}
