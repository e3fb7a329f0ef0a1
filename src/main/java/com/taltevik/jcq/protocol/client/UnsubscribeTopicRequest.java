/*
 * Asks to end a consumer's subscription to a topic, optionally naming queue ids, and is tagged
 * RequestCode.UNSUBSCRIBE_TOPIC at construction. validate requires access key, topic, consumer
 * group and consumer id, in that order, and returns the first failing message or null. Both text
 * forms write this class's fields before handing off to the base Request.
 */
package com.taltevik.jcq.protocol.client;

import com.taltevik.jcq.common.utils.StringBuilderWrapper;
import com.taltevik.jcq.common.utils.StringUtils;
import com.taltevik.jcq.common.utils.ThreadLocalStringBuilderUtils;
import com.taltevik.jcq.protocol.Request;
import com.taltevik.jcq.protocol.RequestCode;

import java.util.ArrayList;
import java.util.List;

public class UnsubscribeTopicRequest extends Request {

    private String topic;
    private String consumerId;
    private String consumerGroupId;
    /**
     * Starts empty and has no add helper here, so callers either change the returned list or
     * replace it through setQueueIds; validate never inspects it.
     */
    private List<Integer> queueIds = new ArrayList<>();

    public UnsubscribeTopicRequest() {
        this.requestCode = RequestCode.UNSUBSCRIBE_TOPIC;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public List<Integer> getQueueIds() {
        return queueIds;
    }

    public void setQueueIds(List<Integer> queueIds) {
        this.queueIds = queueIds;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
    }

    public String getConsumerGroupId() {
        return consumerGroupId;
    }

    public void setConsumerGroupId(String consumerGroupId) {
        this.consumerGroupId = consumerGroupId;
    }

    /**
     * Example: with an access key present, topic "t" and consumerGroupId empty, the result is
     * "consumerGroupId is empty", and consumerId is never checked.
     */
    @Override
    public String validate() {
        String result = super.validate();
        if (!StringUtils.isEmpty(result)) {
            return result;
        }
        // The same message covers any key that StringUtils.isEmpty reports as empty, not only a
        // null one.
        if (StringUtils.isEmpty(getAccessKey())) {
            return "accessKey is null";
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
        return "UnsubscribeTopicRequest{"
                + "topic='" + topic + '\''
                + ", consumerId='" + consumerId + '\''
                + ", consumerGroupId='" + consumerGroupId + '\''
                + ", queueIds=" + queueIds
                + "} " + super.toString();
    }

    /**
     * Closes this class's brace before the superclass call appends its part and returns the
     * wrapper.
     */
    @Override
    public StringBuilderWrapper toStringBuilderWrapper() {
        ThreadLocalStringBuilderUtils.append("UnsubscribeTopicRequest{")
                .append("topic='").append(topic).append('\'')
                .append(",consumerId='").append(consumerId).append('\'')
                .append(",consumerGroupId='").append(consumerGroupId).append('\'')
                .append(",queueIds=").append(queueIds)
                .append("}");
        return super.toStringBuilderWrapper();
    }
}
