/*
 * Request with code ACK_MESSAGE that names a topic and consumer group and settles one delivered
 * batch by its ackIndex with the chosen action. All fields are plain, unchecked and printed in
 * full by toString.
 */
package com.taltevik.jcq.protocol.client;

import com.taltevik.jcq.common.message.AckAction;
import com.taltevik.jcq.protocol.Request;
import com.taltevik.jcq.protocol.RequestCode;

/**
 * Acks the messages delivered under one ackIndex of a pull or push.
 */
public class AckMessageRequest extends Request {

    private String topic;

    private String consumerGroupId;

    /**
     * Must equal the ackIndex of the delivery being acked, such as PushMessageRequest.ackIndex.
     */
    private long ackIndex;

    private AckAction ackAction;

    public AckMessageRequest() {
        // Fixes the inherited request code to ACK_MESSAGE.
        this.requestCode = RequestCode.ACK_MESSAGE;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getConsumerGroupId() {
        return consumerGroupId;
    }

    public void setConsumerGroupId(String consumerGroupId) {
        this.consumerGroupId = consumerGroupId;
    }

    public long getAckIndex() {
        return ackIndex;
    }

    public void setAckIndex(long ackIndex) {
        this.ackIndex = ackIndex;
    }

    public AckAction getAckAction() {
        return ackAction;
    }

    public void setAckAction(AckAction ackAction) {
        this.ackAction = ackAction;
    }

    @Override
    public String toString() {
        return "AckMessageRequest{" + "topic='" + topic + '\''
                + ",consumerGroupId='" + consumerGroupId + '\''
                + ",ackIndex=" + ackIndex
                + ",ackAction=" + ackAction
                + "}" + super.toString();
    }
}
