/*
 * Request with code PUSH_MESSAGE that carries a batch of messages for one consumer, together with
 * the index and broker group needed to ack them. Its fields are plain and unvalidated, and its log
 * form keeps message bodies out.
 */
package com.taltevik.jcq.protocol.broker;

import com.taltevik.jcq.protocol.Message;
import com.taltevik.jcq.protocol.Request;
import com.taltevik.jcq.protocol.RequestCode;
import com.taltevik.jcq.protocol.ToStringHelper;

import java.util.List;

/**
 * Sent one way by the broker over a subscribed consumer's channel. The consumer acks the messages
 * with ackIndex at the address of brokerGroupId.
 */
public class PushMessageRequest extends Request {

    private String consumerId;

    private List<Message> messages;

    /**
     * The value an AckMessageRequest later carries back to acknowledge this whole batch.
     */
    private long ackIndex;

    private String brokerGroupId;

    public PushMessageRequest() {
        // Fixes the inherited request code, so a push needs no setter for it.
        this.requestCode = RequestCode.PUSH_MESSAGE;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }

    public long getAckIndex() {
        return ackIndex;
    }

    public void setAckIndex(long ackIndex) {
        this.ackIndex = ackIndex;
    }

    public String getBrokerGroupId() {
        return brokerGroupId;
    }

    public void setBrokerGroupId(String brokerGroupId) {
        this.brokerGroupId = brokerGroupId;
    }

    @Override
    public String toString() {
        // Logs the messages as ids only, so bodies never reach the log, then appends the inherited
        // request fields.
        return "PushMessageRequest{" + "consumerId='" + consumerId + '\''
                + ",messages=" + ToStringHelper.simpleMessagesToString(messages)
                + ",ackIndex=" + ackIndex
                + ",brokerGroupId='" + brokerGroupId + '\''
                + "}" + super.toString();
    }
}
