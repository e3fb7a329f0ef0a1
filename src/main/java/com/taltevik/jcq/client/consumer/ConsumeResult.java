package com.taltevik.jcq.client.consumer;

/**
 * Message consumption result: SUCCESS or FAILED
 */
public enum ConsumeResult {
    /**
     * Returned by MessageListener once for the whole batch it was given.
     */
    SUCCESS,
    FAILED
}
