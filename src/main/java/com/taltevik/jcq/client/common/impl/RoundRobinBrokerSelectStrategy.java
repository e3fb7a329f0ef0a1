/*
 * Rotates through a topic's broker list, one step per call, and remembers the broker last returned
 * for each topic.
 */
package com.taltevik.jcq.client.common.impl;

import com.taltevik.jcq.client.common.BrokerSelectStrategy;
import com.taltevik.jcq.common.broker.BrokerExt;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class RoundRobinBrokerSelectStrategy implements BrokerSelectStrategy {

    public static final String STRATEGY_NAME = "RoundRobin";

    /**
     * Stores the broker itself rather than an index, so the rotation carries on in a refreshed
     * list as long as that broker is still found by equals.
     */
    private ConcurrentMap<String, BrokerExt> topicCurrentBrokerMap = new ConcurrentHashMap<>();

    @Override
    public BrokerExt selectBroker(String topic, List<BrokerExt> brokers) {
        if(brokers == null || brokers.isEmpty()) {
            return null;
        }

        BrokerExt selectedBroker = brokers.get(0);
        BrokerExt currentBroker = topicCurrentBrokerMap.get(topic);
        // With [A,B,C] and last B, the index is 1, and (1+1)%3 = 2 gives C. After C, the index is
        // 2 and 0 gives A. If the last broker is unknown or gone, the index is -1 and A is chosen.
        int currentBrokerIndex = brokers.indexOf(currentBroker);
        if (currentBrokerIndex >= 0) {
            selectedBroker = brokers.get((currentBrokerIndex + 1) % brokers.size());
        }
        topicCurrentBrokerMap.put(topic, selectedBroker);
        return selectedBroker;
    }
}
