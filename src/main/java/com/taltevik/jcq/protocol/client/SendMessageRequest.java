/*
 * Request with code SEND_MESSAGE that carries a batch for one topic and queue. One message type is
 * set for the whole batch rather than per message. Fields are unchecked, and the log form shows
 * message ids only.
 */
package com.taltevik.jcq.protocol.client;

import com.taltevik.jcq.common.message.MessageType;
import com.taltevik.jcq.protocol.Message;
import com.taltevik.jcq.protocol.Request;
import com.taltevik.jcq.protocol.RequestCode;
import com.taltevik.jcq.protocol.ToStringHelper;

import java.util.List;

/**
 * Sends a batch of messages of one topic to one queue.
 */
public class SendMessageRequest extends Request {

    private String topic;

    /**
     * Target queue for every message in the batch.
     */
    private int queueId;

    private MessageType messageType;

    /**
     * The batch in send order; the reply's ids follow this order.
     */
    private List<Message> messages;

    public SendMessageRequest() {
        // Fixes the inherited request code to SEND_MESSAGE.
        this.requestCode = RequestCode.SEND_MESSAGE;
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

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }

    @Override
    public String toString() {
        // Lists only the message ids, so bodies stay out of logs.
        return "SendMessageRequest{" + "topic='" + topic + '\''
                + ",queueId=" + queueId
                + ",messageType=" + messageType
                + ",messages=" + ToStringHelper.simpleMessagesToString(messages)
                + "}" + super.toString();
    }
}
