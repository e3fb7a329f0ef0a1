/*
 * Adds topic-level settings to a broker record: queue count, topic permission, a read response
 * time ceiling and the topic type, each with a plain getter and setter. equals and hashCode are
 * inherited from Broker, so these four fields play no part in comparison; two instances that
 * differ only in queueNumbers are equal.
 */
package com.taltevik.jcq.common.broker;

import com.taltevik.jcq.common.topic.TopicPermission;
import com.taltevik.jcq.common.topic.TopicType;

/**
 * broker扩展信息
 *
 */
public class BrokerExt extends Broker {
    private int queueNumbers;
    private TopicPermission topicPermission;

	/**
     * 读 rt 均值上限
     */
    private int threshold;

    /**
     * topic是低延迟，还是高吞吐量类型
     */
    private TopicType topicType;

    public BrokerExt() {
    }

    public int getQueueNumbers() {
        return queueNumbers;
    }

    public void setQueueNumbers(int queueNumbers) {
        this.queueNumbers = queueNumbers;
    }

    public TopicPermission getTopicPermission() {
        return topicPermission;
    }

    public void setTopicPermission(TopicPermission topicPermission) {
        this.topicPermission = topicPermission;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public TopicType getTopicType() {
        return this.topicType;
    }

    public void setTopicType(TopicType topicType) {
        this.topicType = topicType;
    }

    @Override
    public String toString() {
        // Appends the BrokerExt block straight after Broker's text with no separator, so the
        // output reads Broker{...}BrokerExt{...}.
        return super.toString() + "BrokerExt{" +
                "queueNumbers=" + queueNumbers +
                ", topicPermission=" + topicPermission +
                ", threshold=" + threshold +
                ", topicType=" + topicType +
                '}';
    }
}
