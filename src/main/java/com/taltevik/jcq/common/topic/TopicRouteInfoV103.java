/*
 * Carries a topic name and a list of BrokerExt entries, with no permission field. setBrokers
 * stores the given list reference as is, and toString prints both fields.
 */
package com.taltevik.jcq.common.topic;

import com.taltevik.jcq.common.broker.BrokerExt;

import java.util.List;

public class TopicRouteInfoV103 {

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

    @Override
    public String toString() {
        return "TopicRouteInfoV103{" +
                "topic='" + topic + '\'' +
                ",brokers=" + brokers +
                '}';
    }
}
