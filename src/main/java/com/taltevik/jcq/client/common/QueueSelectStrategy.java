/*
 * Chooses one queue route for a topic out of all of that topic's queues.
 */
package com.taltevik.jcq.client.common;

import com.taltevik.jcq.common.queue.QueueRouteInfo;

import java.util.List;

public interface QueueSelectStrategy {
    QueueRouteInfo selectQueue(String topic, List<QueueRouteInfo> allQueues);
}
