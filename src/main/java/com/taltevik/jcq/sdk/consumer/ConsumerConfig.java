/*
 * Mutable settings bean for the SDK push consumer. Every field has a default except
 * consumerGroupId, which stays null until set. Setters store any value as given, including zero,
 * negative and null, so checks fall to the code that reads the config. The meta server address is
 * resolved once, when the object is created.
 */
package com.taltevik.jcq.sdk.consumer;

import com.taltevik.jcq.client.common.ClientConstants;
import com.taltevik.jcq.common.consumer.ConsumeFromWhere;

/**
 * Push consumer settings of the SDK; the defaults are those of the native consumer config.
 */
public class ConsumerConfig {
    /**
     * No default: null until set.
     */
    private String consumerGroupId;
    /**
     * System property first, else the environment variable of the same name, else null. For
     * example, with the property unset and the variable set, the variable's value is used. Both
     * are read once at construction, so later changes to either go unseen.
     */
    private String metaServerAddress = System.getProperty(ClientConstants.META_SERVER_ADDRESS,
            System.getenv(ClientConstants.META_SERVER_ADDRESS));
    /**
     * Default 2; no unit or meaning is enforced here.
     */
    private int maxRetryTimes = 2;
    /**
     * Default HEAD.
     */
    private ConsumeFromWhere defaultConsumePosition = ConsumeFromWhere.HEAD;
    /**
     * Default batch limit of 32 messages per push.
     */
    private int maxBatchSizePerPush = 32;
    /**
     * Default 4 core threads for consuming.
     */
    private int consumePoolCoreSize = 4;
    /**
     * Default capacity of 1024 for the message buffer.
     */
    private int messageBufferSize = 1024;
    /**
     * Default 2 core threads for acks.
     */
    private int ackPoolCoreSize = 2;
    /**
     * Default capacity of 1024 for the ack buffer.
     */
    private int ackBufferSize = 1024;
    /**
     * Default 2; kept separate from maxRetryTimes.
     */
    private int consumeMaxRetryTimes = 2;
    /**
     * Off by default.
     */
    private boolean enableMessageTrace = false;
    /**
     * Default 100; the unit is set by the code that reads it.
     */
    private int remoteCallRetryWaitTime = 100;
    /**
     * Default 200, twice the remote call wait.
     */
    private int refreshRouteRetryWaitTime = 200;

    public String getConsumerGroupId() {
        return consumerGroupId;
    }

    public void setConsumerGroupId(String consumerGroupId) {
        this.consumerGroupId = consumerGroupId;
    }

    public String getMetaServerAddress() {
        return metaServerAddress;
    }

    public void setMetaServerAddress(String metaServerAddress) {
        this.metaServerAddress = metaServerAddress;
    }

    public int getMaxRetryTimes() {
        return maxRetryTimes;
    }

    public void setMaxRetryTimes(int maxRetryTimes) {
        this.maxRetryTimes = maxRetryTimes;
    }

    public ConsumeFromWhere getDefaultConsumePosition() {
        return defaultConsumePosition;
    }

    public void setDefaultConsumePosition(ConsumeFromWhere defaultConsumePosition) {
        this.defaultConsumePosition = defaultConsumePosition;
    }

    public int getMaxBatchSizePerPush() {
        return maxBatchSizePerPush;
    }

    public void setMaxBatchSizePerPush(int maxBatchSizePerPush) {
        this.maxBatchSizePerPush = maxBatchSizePerPush;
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

    public boolean isEnableMessageTrace() {
        return enableMessageTrace;
    }

    public void setEnableMessageTrace(boolean enableMessageTrace) {
        this.enableMessageTrace = enableMessageTrace;
    }

    public int getRemoteCallRetryWaitTime() {
        return remoteCallRetryWaitTime;
    }

    public void setRemoteCallRetryWaitTime(int remoteCallRetryWaitTime) {
        this.remoteCallRetryWaitTime = remoteCallRetryWaitTime;
    }

    public int getRefreshRouteRetryWaitTime() {
        return refreshRouteRetryWaitTime;
    }

    public void setRefreshRouteRetryWaitTime(int refreshRouteRetryWaitTime) {
        this.refreshRouteRetryWaitTime = refreshRouteRetryWaitTime;
    }
}
