/*
 * Locates one queue of a topic by topic name, broker group, address and queue id, and gives these
 * locations value semantics so they can key hash collections and be sorted. Equality, hashing and
 * ordering all use topic, broker group and queue id but not address, so two entries that differ
 * only in address count as the same queue for all three.
 */
package com.taltevik.jcq.common.queue;

import java.util.Objects;

public class QueueRouteInfo implements Comparable<QueueRouteInfo> {

    private String topic;
    private String brokerGroup;
    private String address;
    private int queueId;

    public QueueRouteInfo() {

    }

    public QueueRouteInfo(String topic, String brokerGroup, String address, int queueId) {
        this.topic = topic;
        this.brokerGroup = brokerGroup;
        this.address = address;
        this.queueId = queueId;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getBrokerGroup() {
        return brokerGroup;
    }

    public void setBrokerGroup(String brokerGroup) {
        this.brokerGroup = brokerGroup;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getQueueId() {
        return queueId;
    }

    public void setQueueId(int queueId) {
        this.queueId = queueId;
    }

    /**
     * The classes must match exactly, so a subclass instance never equals a QueueRouteInfo;
     * address is left out to stay consistent with hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        QueueRouteInfo that = (QueueRouteInfo) o;
        return getQueueId() == that.getQueueId()
            && Objects.equals(getTopic(), that.getTopic())
            && Objects.equals(getBrokerGroup(), that.getBrokerGroup());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getTopic(), getBrokerGroup(), getQueueId());
    }

    /**
     * Orders by topic, then brokerGroup, both in String natural order, then queueId; for example,
     * with the same topic and group and queue ids 3 and 5, the result is 3 - 5 = -2, so queue 3
     * sorts first.
     */
    @Override
    public int compareTo(QueueRouteInfo o) {

        // A null argument ranks below this object.
        if (o == null) {
            return 1;
        }

        int compareResult = topic.compareTo(o.getTopic());
        if (compareResult != 0) {
            return compareResult;
        }

        compareResult = brokerGroup.compareTo(o.getBrokerGroup());
        if (compareResult != 0) {
            return compareResult;
        }

        return queueId - o.getQueueId();
    }

    @Override
    public String toString() {
        return "QueueRouteInfo{" +
            "topic='" + topic + '\'' +
            ", brokerGroup='" + brokerGroup + '\'' +
            ", address='" + address + '\'' +
            ", queueId=" + queueId +
            '}';
    }
}
