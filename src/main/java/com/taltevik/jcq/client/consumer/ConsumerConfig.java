/*
 * Holds consumer-side settings on top of the shared client settings, with defaults that validate()
 * checks before a consumer is built. Fields are plain mutable values with getters and setters, and
 * nothing is checked on set. Out-of-range values therefore surface only when validate runs, as
 * ConsumerFactory does before creating a consumer. Only consumerGroupId has no usable default and
 * must be set.
 */
package com.taltevik.jcq.client.consumer;

import com.taltevik.jcq.client.Exception.ClientException;
import com.taltevik.jcq.client.Exception.ClientExceptionCode;
import com.taltevik.jcq.client.common.ClientConfig;
import com.taltevik.jcq.common.consumer.ConsumeFromWhere;
import com.taltevik.jcq.common.utils.StringUtils;

public class ConsumerConfig extends ClientConfig {

    // configuration set by user
    private String consumerGroupId = null;  // must be set by user.
    /**
     * validate rejects null here, so clearing this field with the setter makes the config invalid.
     */
    private ConsumeFromWhere defaultConsumePosition = ConsumeFromWhere.HEAD;   // default consume from head

    // configuration determined by net environment
    private int recommendedBatchSizePerPush = 32;  //  messages are pushed by batch to client
    /**
     * Defaults to 0 and is not checked by validate, so any int passes.
     */
    private int recommendedPushInterval;         // the minimum interval between two push

    /**
     * This field and the pool and buffer sizes below must be at least 1 to pass validate.
     */
    private int consumePoolCoreSize = 4;       // the thread pool size for message consume
    private int messageBufferSize = 1024;            // how many messages are allowed to cache
    private int ackPoolCoreSize = 2;           // the thread pool size for ack
    private int ackBufferSize = 1024;        // how many allowed to cache
    /**
     * Zero passes validate; only negative values are rejected.
     */
    private int consumeMaxRetryTimes = 2;   // retry m times if fail. consume API should be idempotent.

    public String getConsumerGroupId() {
        return consumerGroupId;
    }

    /**
     * Only presence is checked: validate rejects null or empty. The value also becomes part of
     * every consumer id built by ConsumerFactory.
     */
    public void setConsumerGroupId(String consumerGroupId) {
        this.consumerGroupId = consumerGroupId;
    }

    public ConsumeFromWhere getDefaultConsumePosition() {
        return defaultConsumePosition;
    }

    public void setDefaultConsumePosition(ConsumeFromWhere defaultConsumePosition) {
        this.defaultConsumePosition = defaultConsumePosition;
    }

    public int getRecommendedBatchSizePerPush() {
        return recommendedBatchSizePerPush;
    }

    public void setRecommendedBatchSizePerPush(int recommendedBatchSizePerPush) {
        this.recommendedBatchSizePerPush = recommendedBatchSizePerPush;
    }

    public int getRecommendedPushInterval() {
        return recommendedPushInterval;
    }

    public void setRecommendedPushInterval(int recommendedPushInterval) {
        this.recommendedPushInterval = recommendedPushInterval;
    }

    public int getConsumePoolCoreSize() {
        return consumePoolCoreSize;
    }

    public void setConsumePoolCoreSize(int consumePoolCoreSize) {
        this.consumePoolCoreSize = consumePoolCoreSize;
    }

    public int getMessageBufferSize() {
        return messageBufferSize;
    }

    public void setMessageBufferSize(int messageBufferSize) {
        this.messageBufferSize = messageBufferSize;
    }

    public int getAckPoolCoreSize() {
        return ackPoolCoreSize;
    }

    public void setAckPoolCoreSize(int ackPoolCoreSize) {
        this.ackPoolCoreSize = ackPoolCoreSize;
    }

    public int getAckBufferSize() {
        return ackBufferSize;
    }

    public void setAckBufferSize(int ackBufferSize) {
        this.ackBufferSize = ackBufferSize;
    }

    public int getConsumeMaxRetryTimes() {
        return consumeMaxRetryTimes;
    }

    public void setConsumeMaxRetryTimes(int consumeMaxRetryTimes) {
        this.consumeMaxRetryTimes = consumeMaxRetryTimes;
    }

    /**
     * Runs the inherited checks first, so a bad base setting is reported before any consumer
     * setting. Each failure throws ClientException with the INVALID_PARAMETER code and stops at
     * the first bad field.
     */
    @Override
    public void validate() throws ClientException {
        super.validate();

        if (StringUtils.isEmpty(consumerGroupId)) {
            throw new ClientException("consumerGroupId is empty", ClientExceptionCode.INVALID_PARAMETER.getCode());
        }
        if (defaultConsumePosition == null) {
            throw new ClientException("defaultConsumePosition is null", ClientExceptionCode.INVALID_PARAMETER.getCode());
        }
        // The accepted range is 1 to 32 inclusive, so the default of 32 is already the largest
        // allowed value; 0 or 33 throws.
        if (recommendedBatchSizePerPush <= 0 || recommendedBatchSizePerPush > 32) {
            throw new ClientException(String.format("recommendedBatchSizePerPush:%d is invalid", recommendedBatchSizePerPush),
                    ClientExceptionCode.INVALID_PARAMETER.getCode());
        }
        if (consumePoolCoreSize <= 0) {
            throw new ClientException(String.format("consumePoolCoreSize:%d is invalid", consumePoolCoreSize),
                    ClientExceptionCode.INVALID_PARAMETER.getCode());
        }
        if (messageBufferSize <= 0) {
            throw new ClientException(String.format("messageBufferSize:%d is invalid", messageBufferSize),
                    ClientExceptionCode.INVALID_PARAMETER.getCode());
        }
        if (ackPoolCoreSize <= 0) {
            throw new ClientException(String.format("ackPoolCoreSize:%d is invalid", ackPoolCoreSize),
                    ClientExceptionCode.INVALID_PARAMETER.getCode());
        }
        if (ackBufferSize <= 0) {
            throw new ClientException(String.format("ackBufferSize:%d is invalid", ackBufferSize),
                    ClientExceptionCode.INVALID_PARAMETER.getCode());
        }
        if (consumeMaxRetryTimes < 0) {
            throw new ClientException(String.format("consumeMaxRetryTimes:%d is invalid", consumeMaxRetryTimes),
                    ClientExceptionCode.INVALID_PARAMETER.getCode());
        }
    }

    @Override
    public String toString() {
        // Also prints the inherited clientType, metaServerAddress and maxRetryTimes, read directly
        // as fields, so ClientConfig must keep them visible to subclasses.
        return "ConsumerConfig{" +
                ", consumerGroupId='" + consumerGroupId + '\'' +
                ", defaultConsumePosition=" + defaultConsumePosition +
                ", recommendedBatchSizePerPush=" + recommendedBatchSizePerPush +
                ", recommendedPushInterval=" + recommendedPushInterval +
                ", consumePoolCoreSize=" + consumePoolCoreSize +
                ", messageBufferSize=" + messageBufferSize +
                ", ackPoolCoreSize=" + ackPoolCoreSize +
                ", ackBufferSize=" + ackBufferSize +
                ", consumeMaxRetryTimes=" + consumeMaxRetryTimes +
                ", clientType=" + clientType +
                ", metaServerAddress='" + metaServerAddress + '\'' +
                ", maxRetryTimes=" + maxRetryTimes +
                "} ";
    }

}
