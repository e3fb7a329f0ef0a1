/*
 * Reply to SendMessageRequest that adds the stored message ids to the base status.
 */
package com.taltevik.jcq.protocol.client;

import com.taltevik.jcq.protocol.Response;

import java.util.List;

/**
 * Carries the ids of the stored messages, in the order they were sent.
 */
public class SendMessageResponse extends Response {

    /**
     * Entry i belongs to message i of the request's batch.
     */
    private List<String> messageIds;

    public SendMessageResponse() {
    }

    public SendMessageResponse(String requestId) {
        super(requestId);
    }

    public List<String> getMessageIds() {
        return messageIds;
    }

    public void setMessageIds(List<String> messageIds) {
        this.messageIds = messageIds;
    }

    @Override
    public String toString() {
        return "SendMessageResponse{" + "messageIds=" + messageIds + "} " + super.toString();
    }
}
