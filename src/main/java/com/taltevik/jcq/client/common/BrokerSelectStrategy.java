/*
 * Picks one broker for a topic from a given list of brokers.
 */
package com.taltevik.jcq.client.common;

import com.taltevik.jcq.common.broker.BrokerExt;

import java.util.List;

/**
 * 通过topic选取broker策略
 */
public interface BrokerSelectStrategy {

    BrokerExt selectBroker(String topic, List<BrokerExt> brokers);
}
