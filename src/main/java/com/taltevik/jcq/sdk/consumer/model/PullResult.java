package com.taltevik.jcq.sdk.consumer.model;

import com.taltevik.jcq.protocol.Message;
import com.taltevik.jcq.sdk.producer.model.ResultCode;

import java.util.List;

/**
 * The pulled messages and the "queueId|ackIndex" token that acks them; the token is null when no
 * message came back.
 */
public class PullResult {
    private ResultCode resultCode;
    private List<Message> messages;
    private String ackIndex;

    public PullResult(ResultCode resultCode, List<Message> messages, String ackIndex) {
        this.resultCode = resultCode;
        this.messages = messages;
        this.ackIndex = ackIndex;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public String getAckIndex() {
        return ackIndex;
    }
}
