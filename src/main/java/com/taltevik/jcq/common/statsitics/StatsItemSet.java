/*
 * Keeps a named set of StatsItem objects keyed by string, creating each one lazily the first time
 * addValue sees its key. Everything goes through a ConcurrentHashMap, so threads adding to the
 * same key share one StatsItem.
 */
package com.taltevik.jcq.common.statsitics;

import com.taltevik.jcq.common.utils.StringUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatsItemSet {

    public final static Logger log = LoggerFactory.getLogger(StatsItemSet.class.getName());

    private String statsName;

    private ConcurrentMap<String, StatsItem> statItemConcurrentMap;

    public StatsItemSet(String statsName) {
        this.statsName = statsName;
        this.statItemConcurrentMap = new ConcurrentHashMap<>();
    }

    /**
     * Returns null both for an empty key and for a key that has no item yet.
     */
    public StatsItem getStatsItem(String key) {
        if (StringUtils.isEmpty(key)) {
            return null;
        }

        return this.statItemConcurrentMap.get(key);
    }

    public void deleteValue(String key) {
        if(StringUtils.isEmpty(key)) {
            return;
        }
        this.statItemConcurrentMap.remove(key);
    }

    public void addValue(String key, long value, long times) {
        // Calls with an empty key or with a zero or negative value or times are dropped, and no
        // item is created for them.
        if(StringUtils.isEmpty(key) || value <= 0 || times <= 0) {
            return;
        }

        StatsItem statsItem = this.statItemConcurrentMap.get(key);
        if (statsItem == null) {
            statsItem = new StatsItem(key);
            // 并发控制
            StatsItem prev = this.statItemConcurrentMap.putIfAbsent(key, statsItem);
            // If another thread stored an item first, putIfAbsent returns it and that item is
            // used, so both threads' additions land on the same StatsItem.
            if(prev != null) {
                statsItem = prev;
            }
        }
        statsItem.add(value, times);
    }

    public String getStatsName() {
        return statsName;
    }

    /**
     * Returns the live map itself, so changes made through it affect this set.
     */
    public ConcurrentMap<String, StatsItem> getStatItemConcurrentMap() {
        return this.statItemConcurrentMap;
    }

}
