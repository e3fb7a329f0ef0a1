/*
 * Holds the settings a pull consumer is built from, as plain mutable fields with a getter and
 * setter each. No setter checks or rejects a value, so any int, null or enum can be stored. Only
 * the meta server address is worked out when the object is created; every other field starts from
 * a fixed literal.
 */
package com.taltevik.jcq.sdk.consumer;

import com.taltevik.jcq.client.common.ClientConstants;
import com.taltevik.jcq.common.consumer.ConsumeFromWhere;

/**
 * Pull consumer settings of the SDK; the defaults are those of the native consumer config.
 */
public class PullConsumerConfig {
    /**
     * Has no default and stays null until setConsumerGroupId is called.
     */
    private String consumerGroupId;
    /**
     * Worked out once for each new instance. The system property named by
     * ClientConstants.META_SERVER_ADDRESS wins, then the environment variable of the same name. If
     * neither is set, the address stays null.
     */
    private String metaServerAddress = System.getProperty(ClientConstants.META_SERVER_ADDRESS,
            System.getenv(ClientConstants.META_SERVER_ADDRESS));
    /**
     * Defaults to 2 when the caller never sets it.
     */
    private int maxRetryTimes = 2;
    private ConsumeFromWhere defaultConsumePosition = ConsumeFromWhere.HEAD;
    private int maxBatchSizePerPull = 32;
    private boolean enableMessageTrace = false;
    /**
     * The two wait times are plain ints, and this class fixes no unit for them.
     */
    private int remoteCallRetryWaitTime = 100;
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

    public int getMaxBatchSizePerPull() {
        return maxBatchSizePerPull;
    }

    public void setMaxBatchSizePerPull(int maxBatchSizePerPull) {
        this.maxBatchSizePerPull = maxBatchSizePerPull;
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
