/*
 * Holds one trace record as mutable fields that whoever creates it fills in through setters. In
 * the consumer code the delivery point gets its message id, topic, queue id, group, business id
 * and retry count. The ack point copies those and adds request id, success and cost. A point made
 * with the message constructor is stamped with the current time, while a point made empty has a
 * timestamp of 0 until it is set.
 */
package com.taltevik.jcq.common.trace;

import com.taltevik.jcq.common.message.MessageType;
import com.taltevik.jcq.common.utils.SystemClock;

/**
 * One trace record of a message: a send (PRODUCE), a delivery before the listener runs
 * (BEFORE_CONSUME) or its ack after it (AFTER_CONSUME). {@link TraceStringHelper} writes it as
 * one line and reads it back.
 */
public class TracePoint {

    private TraceType traceType;
    /**
     * There is no setter, so every point carries V1.
     */
    private TraceVersion version = TraceVersion.V1;
    private String messageId;
    private String businessId;
    private String clientAddress;
    private String requestId;
    private String topic;
    private int queueId;
    private MessageType messageType;
    private boolean success;
    /**
     * Milliseconds since the epoch, taken from SystemClock when the point is built.
     */
    private long timeStamp;
    /**
     * In milliseconds when set by the consumer: the gap from the delivery point's timestamp to the
     * ack.
     */
    private int costTime;
    private long delayTime;
    private String tenantId;
    private String consumerGroupId;
    /**
     * Stays 0 unless the message carries a numeric retry-times property.
     */
    private int retryTimes;

    /**
     * Leaves every field at its default, so the caller fills each field through the setters.
     */
    public TracePoint() {
    }

    /**
     * Stamps the point with the current time.
     */
    public TracePoint(String messageId, String topic, int queueId) {
        this.messageId = messageId;
        this.topic = topic;
        this.queueId = queueId;
        // This timestamp is the start that an AFTER_CONSUME cost is measured from.
        this.timeStamp = SystemClock.now();
    }

    public TraceType getTraceType() {
        return traceType;
    }

    public void setTraceType(TraceType traceType) {
        this.traceType = traceType;
    }

    public TraceVersion getVersion() {
        return version;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getClientAddress() {
        return clientAddress;
    }

    public void setClientAddress(String clientAddress) {
        this.clientAddress = clientAddress;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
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

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getCostTime() {
        return costTime;
    }

    public void setCostTime(int costTime) {
        this.costTime = costTime;
    }

    public long getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(long delayTime) {
        this.delayTime = delayTime;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getConsumerGroupId() {
        return consumerGroupId;
    }

    public void setConsumerGroupId(String consumerGroupId) {
        this.consumerGroupId = consumerGroupId;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    @Override
    public String toString() {
        // Prints only the identifying and outcome fields; ids, times and the other fields are left
        // out.
        return "TracePoint{" + "traceType=" + traceType + ", messageId='" + messageId + '\''
                + ", topic='" + topic + '\'' + ", queueId=" + queueId + ", requestId='" + requestId + '\''
                + ", success=" + success + ", timeStamp=" + timeStamp + '}';
    }
}
