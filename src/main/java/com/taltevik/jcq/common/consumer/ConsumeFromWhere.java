package com.taltevik.jcq.common.consumer;

/**
 * Chooses whether pulling starts at the first or the last message of a queue.
 */
public enum ConsumeFromWhere {
    /*
     * start pulling msg from first msg in queue
     */
    HEAD,
    /*
     * start pulling msg from last msg in queue
     */
    TAIL;
}
