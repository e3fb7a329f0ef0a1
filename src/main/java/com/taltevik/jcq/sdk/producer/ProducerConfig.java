/*
 * Holds the producer settings as plain mutable fields with getters and setters, and no setter
 * validates its argument. The meta server address is the only default worked out at runtime.
 * Compression is on by default, tracing is off by default, and info-level send logging is on by
 * default.
 */
package com.taltevik.jcq.sdk.producer;

import com.taltevik.jcq.client.common.ClientConstants;

/**
 * Producer settings of the SDK; the defaults are those of the native producer config.
 */
public class ProducerConfig {
    /**
     * Worked out when the object is created: first the system property named by
     * ClientConstants.META_SERVER_ADDRESS, then the environment variable of the same name,
     * otherwise null.
     */
    private String metaServerAddress = System.getProperty(ClientConstants.META_SERVER_ADDRESS,
            System.getenv(ClientConstants.META_SERVER_ADDRESS));
    private int maxRetryTimes = 2;
    /**
     * Defaults to true, so a caller who wants uncompressed sends must turn it off.
     */
    private boolean enableCompress = true;
    private boolean enableMessageTrace = false;
    /**
     * Defaults to true.
     */
    private boolean showInfoLevelSendMsgLog = true;
    /**
     * The wait times are bare ints with no unit fixed here.
     */
    private int remoteCallRetryWaitTime = 100;
    private int refreshRouteRetryWaitTime = 200;
    /**
     * 0 means the transport's default timeout.
     */
    private int sendTimeout = 0;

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

    public boolean isEnableCompress() {
        return enableCompress;
    }

    public void setEnableCompress(boolean enableCompress) {
        this.enableCompress = enableCompress;
    }

    public boolean isEnableMessageTrace() {
        return enableMessageTrace;
    }

    public void setEnableMessageTrace(boolean enableMessageTrace) {
        this.enableMessageTrace = enableMessageTrace;
    }

    public boolean isShowInfoLevelSendMsgLog() {
        return showInfoLevelSendMsgLog;
    }

    public void setShowInfoLevelSendMsgLog(boolean showInfoLevelSendMsgLog) {
        this.showInfoLevelSendMsgLog = showInfoLevelSendMsgLog;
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

    public int getSendTimeout() {
        return sendTimeout;
    }

    /**
     * Any int is stored; only 0 carries the meaning noted on the field.
     */
    public void setSendTimeout(int sendTimeout) {
        this.sendTimeout = sendTimeout;
    }
}
