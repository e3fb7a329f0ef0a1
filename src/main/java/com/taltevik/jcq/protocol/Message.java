/*
 * Plain mutable holder for one message. Its getters and setters store and return the given objects
 * directly. It has no validation, so any field may be null except where a default is set. toString
 * keeps the payload out of logs.
 */
package com.taltevik.jcq.protocol;

import com.taltevik.jcq.common.msg.attribute.CompressType;

import java.util.HashMap;
import java.util.Map;

/**
 * A message of a topic. The producer assigns the message id (see MessageUtils) and the queue id;
 * properties carry TAGS, BUSINESS_ID and DELAY_TIME.
 */
public class Message {

    private String topic;

    private byte[] body;

    /**
     * MessageUtils sets this field by name, so it must keep this name.
     */
    private String messageId;

    private int queueId;

    /**
     * Starts as an empty HashMap, so getProperties is non-null unless setProperties(null) was
     * called; the setter keeps the caller's map itself.
     */
    private Map<String, String> properties = new HashMap<>();

    /**
     * Defaults to NONE, so an uncompressed message needs no setter call.
     */
    private CompressType compressType = CompressType.NONE;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public String getMessageId() {
        return messageId;
    }

    protected void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public int getQueueId() {
        return queueId;
    }

    public void setQueueId(int queueId) {
        this.queueId = queueId;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public CompressType getCompressType() {
        return compressType;
    }

    public void setCompressType(CompressType compressType) {
        this.compressType = compressType;
    }

    @Override
    public String toString() {
        // The body appears only as its length, with 0 for a null body, so log lines never carry
        // payload bytes.
        return "Message{" + "topic='" + topic + '\''
                + ",messageId='" + messageId + '\''
                + ",queueId=" + queueId
                + ",properties=" + properties
                + ",compressType=" + compressType
                + ",bodyLength=" + (body == null ? 0 : body.length) + '}';
    }
}
