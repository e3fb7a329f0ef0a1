/*
 * Pairs a single Broker with a map from string keys to lists of Queue entries, each Queue carrying
 * its own id, permission and quota. Both fields start null, and the setters store the given
 * references as is.
 */
package com.taltevik.jcq.common.topic;

import com.taltevik.jcq.common.broker.Broker;
import com.taltevik.jcq.common.queue.Queue;

import java.util.List;
import java.util.Map;

public class TopicRouteInfoV2 {

    private Broker broker;

    private Map<String, List<Queue>> queues;

    public Broker getBroker() {
        return broker;
    }

    public void setBroker(Broker broker) {
        this.broker = broker;
    }

    public Map<String, List<Queue>> getQueues() {
        return queues;
    }

    public void setQueues(Map<String, List<Queue>> queues) {
        this.queues = queues;
    }

    @Override
    public String toString() {
        return "TopicRouteInfoV2{" +
            "broker=" + broker +
            ", queues=" + queues +
            '}';
    }
}
