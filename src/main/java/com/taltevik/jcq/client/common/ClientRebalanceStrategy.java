package com.taltevik.jcq.client.common;

import com.taltevik.jcq.common.queue.QueueRouteInfo;

import java.util.List;

/**
 * currentClient is an Object, so each implementation decides how it matches entries in allClients.
 */
public interface ClientRebalanceStrategy {

    /**
     * Allocate queue to consumer
     *
     * @param all the queue list of one topic
     * @param topic the topic
     * @param allClients the list of all clients
     * @param currentClient the current client
     * @return the allocated queue list
     */
    List<QueueRouteInfo> selectQueues(List<QueueRouteInfo> all, String topic, List<String> allClients, Object currentClient);

}
