/*
 * Holds one queue's settings: an int id, a TopicPermission and an int quotaTps, read and replaced
 * through getters and setters and printed by toString. Nothing checks the values, so the id and
 * quota may be any int and the permission may be null.
 */
package com.taltevik.jcq.common.queue;

import com.taltevik.jcq.common.topic.TopicPermission;

public class Queue {

    private int queueId;

    private TopicPermission queuePermission;

    private int quotaTps;

    /**
     * Leaves queueId and quotaTps at 0 and queuePermission null until the setters run.
     */
    public Queue() {

    }

    public Queue(int queueId, TopicPermission queuePermission, int quotaTps) {
        this.queueId = queueId;
        this.queuePermission = queuePermission;
        this.quotaTps = quotaTps;
    }

    public int getQueueId() {
        return queueId;
    }

    public void setQueueId(int queueId) {
        this.queueId = queueId;
    }

    public TopicPermission getQueuePermission() {
        return queuePermission;
    }

    public void setQueuePermission(TopicPermission queuePermission) {
        this.queuePermission = queuePermission;
    }

    public int getQuotaTps() {
        return quotaTps;
    }

    public void setQuotaTps(int quotaTps) {
        this.quotaTps = quotaTps;
    }

    @Override
    public String toString() {
        return "Queue{" +
            "queueId=" + queueId +
            ", queuePermission=" + queuePermission +
            ", quotaTps=" + quotaTps +
            '}';
    }
}
