/*
 * Carries a topic's route: its name, the list of Broker entries serving it and its
 * TopicPermission, exposed through getters and setters and printed by toString. Fields start null,
 * and setBrokers keeps the caller's list reference, so later changes to that list show through
 * getBrokers.
 */
package com.taltevik.jcq.common.topic;

import com.taltevik.jcq.common.broker.Broker;

import java.util.List;

public class TopicRouteInfo {

    private String topic;

    private List<Broker> brokers;

    private TopicPermission topicPermission;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public List<Broker> getBrokers() {
        return brokers;
    }

    public void setBrokers(List<Broker> brokers) {
        this.brokers = brokers;
    }

    public TopicPermission getTopicPermission() {
        return topicPermission;
    }

    public void setTopicPermission(TopicPermission topicPermission) {
        this.topicPermission = topicPermission;
    }

    @Override
    public String toString() {
        return "TopicRouteInfo{" +
                "topic='" + topic + '\'' +
                ",brokers=" + brokers +
                ",topicPermission=" + topicPermission +
                '}';
    }
}
