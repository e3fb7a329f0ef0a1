/*
 * Pairs a topic name with its brokers, as returned by a route query. BrokerSelector caches the
 * broker list and treats a null or empty list as no route.
 */
package com.taltevik.jcq.common.topic.v103;

import com.taltevik.jcq.common.broker.BrokerExt;

import java.util.List;

public class TopicRouteInfo {
    private String topic;
    private List<BrokerExt> brokers;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public List<BrokerExt> getBrokers() {
        return brokers;
    }

    public void setBrokers(List<BrokerExt> brokers) {
        this.brokers = brokers;
    }

    /**
     * Appears in BrokerSelector's route log line and inside the response's text.
     */
    @Override
    public String toString() {
        return "TopicRouteInfo{" +
                "topic='" + topic + '\'' +
                ",brokers=" + brokers +
                '}';
    }
}
