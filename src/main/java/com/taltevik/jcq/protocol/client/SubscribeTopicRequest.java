/*
 * Describes a consumer's subscription to a topic: consumer group, consumer id, starting position,
 * optional filter, a push limit and a set of queue ids, tagged with RequestCode.SUBSCRIBE_TOPIC at
 * construction. Callers set the fields and may add queue ids one at a time. They then call
 * validate, which returns the first problem found as text, or null when the required identifiers
 * are present. Both text forms write this class's fields before the base Request's.
 */
package com.taltevik.jcq.protocol.client;

import com.taltevik.jcq.common.consumer.ConsumeFromWhere;
import com.taltevik.jcq.common.filter.FilterExpression;
import com.taltevik.jcq.common.utils.StringBuilderWrapper;
import com.taltevik.jcq.common.utils.StringUtils;
import com.taltevik.jcq.common.utils.ThreadLocalStringBuilderUtils;
import com.taltevik.jcq.protocol.Request;
import com.taltevik.jcq.protocol.RequestCode;

import java.util.ArrayList;
import java.util.List;

public class SubscribeTopicRequest extends Request {

    private String consumerGroupId;

    private String consumerId;

    private String topic;

    /**
     * Defaults to ConsumeFromWhere.HEAD when the caller never sets it.
     */
    private ConsumeFromWhere consumeFromWhere = ConsumeFromWhere.HEAD;

    private FilterExpression filterExpression;

    /**
     * Zero unless set; validate places no bounds on it.
     */
    private int maxPushNums;

    /**
     * Starts as an empty ArrayList, so addQueueId works on a fresh request; after
     * setQueueIds(null), addQueueId throws NullPointerException.
     */
    private List<Integer> queueIds = new ArrayList<>();

    public SubscribeTopicRequest() {
        this.requestCode = RequestCode.SUBSCRIBE_TOPIC;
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

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public ConsumeFromWhere getConsumeFromWhere() {
        return consumeFromWhere;
    }

    public void setConsumeFromWhere(ConsumeFromWhere consumeFromWhere) {
        this.consumeFromWhere = consumeFromWhere;
    }

    public FilterExpression getFilterExpression() {
        return filterExpression;
    }

    public void setFilterExpression(FilterExpression filterExpression) {
        this.filterExpression = filterExpression;
    }

    public int getMaxPushNums() {
        return maxPushNums;
    }

    public void setMaxPushNums(int maxPushNums) {
        this.maxPushNums = maxPushNums;
    }

    public List<Integer> getQueueIds() {
        return queueIds;
    }

    public void setQueueIds(List<Integer> queueIds) {
        this.queueIds = queueIds;
    }

    /**
     * Keeps the list free of duplicates with a linear contains check on the boxed value: adding 3
     * to [1, 3] leaves it unchanged, and adding 5 gives [1, 3, 5]. Lists passed to setQueueIds are
     * not checked.
     */
    public void addQueueId(int queueId) {
        if (!this.queueIds.contains(queueId)) {
            this.queueIds.add(queueId);
        }
    }

    /**
     * Checks run in a fixed order and the first failure wins: with topic empty and consumerGroupId
     * also empty, the result is "topic is empty". Filter, push limit and queue ids are not
     * checked.
     */
    @Override
    public String validate() {
        String result = super.validate();
        // A non-empty message from the base check is returned before any field of this class is
        // looked at.
        if (!StringUtils.isEmpty(result)) {
            return result;

        }
        if (StringUtils.isEmpty(getAccessKey())) {
            return "accessKey is empty";
        }
        if (StringUtils.isEmpty(this.topic)) {
            return "topic is empty";
        }
        if (StringUtils.isEmpty(this.consumerGroupId)) {
            return "consumerGroupId is empty";
        }
        if (StringUtils.isEmpty(this.consumerId)) {
            return "consumerId is empty";
        }
        return null;
    }

    @Override
    public String toString() {
        return "SubscribeTopicRequest{"
                + "consumerGroupId='" + consumerGroupId + '\''
                + ",consumerId='" + consumerId + '\''
                + ",topic='" + topic + '\''
                + ",consumeFromWhere=" + consumeFromWhere
                + ",filterExpression=" + filterExpression
                + ",maxPushNums=" + maxPushNums
                + ",queueIds=" + queueIds
                + "}" + super.toString();
    }

    /**
     * Appends this class's fields and closing brace first; the superclass call then adds its part
     * and supplies the returned wrapper.
     */
    @Override
    public StringBuilderWrapper toStringBuilderWrapper() {
        ThreadLocalStringBuilderUtils.append("SubscribeTopicRequest{")
                .append("consumerGroupId='").append(consumerGroupId).append('\'')
                .append(",consumerId='").append(consumerId).append('\'')
                .append(",topic='").append(topic).append('\'')
                .append(",consumeFromWhere=").append(consumeFromWhere)
                .append(",filterExpression=").append(filterExpression)
                .append(",maxPushNums=").append(maxPushNums)
                .append(",queueIds=").append(queueIds)
                .append("}");
        return super.toStringBuilderWrapper();
    }
}
