/*
 * Request with code PULL_MESSAGE that names one queue of a topic, the consumer group and consumer
 * asking, an optional filter and a batch limit. Each field is a plain unchecked holder, so zero or
 * negative limits and null values pass through as given. toString prints every field and then the
 * inherited request fields.
 */
package com.taltevik.jcq.protocol.client;

import com.taltevik.jcq.common.consumer.ConsumeFromWhere;
import com.taltevik.jcq.common.filter.FilterExpression;
import com.taltevik.jcq.protocol.Request;
import com.taltevik.jcq.protocol.RequestCode;

/**
 * Pulls up to maxPullNums messages of one queue for a consumer group. consumeFromWhere applies
 * only when the group has no position on the queue yet.
 */
public class PullMessageRequest extends Request {

    private String topic;

    /**
     * Together with topic, picks the one queue pulled; one request never spans queues.
     */
    private int queueId;

    /**
     * The group whose consumed position on the queue is used.
     */
    private String consumerGroupId;

    /**
     * Identifies the individual consumer within the group.
     */
    private String consumerId;

    private ConsumeFromWhere consumeFromWhere;

    /**
     * Upper bound on the messages returned; fewer may come back.
     */
    private int maxPullNums;

    /**
     * Optional filter applied to the pulled messages; it is printed by toString through its own
     * toString.
     */
    private FilterExpression filterExpression;

    public PullMessageRequest() {
        // Fixes the inherited request code to PULL_MESSAGE.
        this.requestCode = RequestCode.PULL_MESSAGE;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public int getQueueId() {
        return queueId;
    }

    public void setQueueId(int queueId) {
        this.queueId = queueId;
    }

    public String getConsumerGroupId() {
        return consumerGroupId;
    }

    public void setConsumerGroupId(String consumerGroupId) {
        this.consumerGroupId = consumerGroupId;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
    }

    public ConsumeFromWhere getConsumeFromWhere() {
        return consumeFromWhere;
    }

    public void setConsumeFromWhere(ConsumeFromWhere consumeFromWhere) {
        this.consumeFromWhere = consumeFromWhere;
    }

    public int getMaxPullNums() {
        return maxPullNums;
    }

    public void setMaxPullNums(int maxPullNums) {
        this.maxPullNums = maxPullNums;
    }

    public FilterExpression getFilterExpression() {
        return filterExpression;
    }

    public void setFilterExpression(FilterExpression filterExpression) {
        this.filterExpression = filterExpression;
    }

    @Override
    public String toString() {
        return "PullMessageRequest{" + "topic='" + topic + '\''
                + ",queueId=" + queueId
                + ",consumerGroupId='" + consumerGroupId + '\''
                + ",consumerId='" + consumerId + '\''
                + ",consumeFromWhere=" + consumeFromWhere
                + ",maxPullNums=" + maxPullNums
                + ",filterExpression=" + filterExpression
                + "}" + super.toString();
    }
}
