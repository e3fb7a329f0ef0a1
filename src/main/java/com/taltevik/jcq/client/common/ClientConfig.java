/*
 * Client settings with defaults, checked by validate before a client starts. The meta server
 * address comes from the system property meta.server.addr, or from the environment variable of
 * that name when the property is unset. validate rejects a null client type, an empty address, a
 * negative retry count and a non-positive route refresh interval, each with the invalid-parameter
 * code (11).
 */
package com.taltevik.jcq.client.common;

import com.taltevik.jcq.client.Exception.ClientException;
import com.taltevik.jcq.client.Exception.ClientExceptionCode;
import com.taltevik.jcq.common.client.ClientType;
import com.taltevik.jcq.common.utils.StringUtils;
import com.taltevik.jcq.common.version.JcqVersion;

public class ClientConfig {
    protected ClientType clientType = ClientType.JAVA;
    /**
     * Static and shared by every config instance.
     */
    public static final JcqVersion CLIENT_VERSION = JcqVersion.V2_0_1;
    /**
     * Read when the object is created, so changing the property afterwards does not affect an
     * existing config; the environment value is looked up even when the property is set.
     */
    protected String metaServerAddress = System.getProperty(ClientConstants.META_SERVER_ADDRESS,
            System.getenv(ClientConstants.META_SERVER_ADDRESS));
    /**
     * validate accepts 0 but rejects any negative value.
     */
    protected int maxRetryTimes = 2;
    private boolean messageTraceOn = false;
    private boolean forTrace = false;

    /**
     * Not checked by validate.
     */
    protected int sendTimeout = 0;

    /**
     * Must be at least 1 to pass validate.
     */
    protected int refreshRouteInterval = 60;
    protected String token;

    public int getRemoteCallRetryWaitTime() {
        return remoteCallRetryWaitTime;
    }

    public void setRemoteCallRetryWaitTime(int remoteCallRetryWaitTime) {
        this.remoteCallRetryWaitTime = remoteCallRetryWaitTime;
    }

    /**
     * Not checked by validate; any int is kept.
     */
    protected int remoteCallRetryWaitTime = 100;

    public int getRefreshRouteRetryWaitTime() {
        return refreshRouteRetryWaitTime;
    }

    public void setRefreshRouteRetryWaitTime(int refreshRouteRetryWaitTime) {
        this.refreshRouteRetryWaitTime = refreshRouteRetryWaitTime;
    }

    /**
     * Not checked by validate either.
     */
    protected int refreshRouteRetryWaitTime = 200;
    public ClientType getClientType() {
        return clientType;
    }

    public void setClientType(ClientType clientType) {
        this.clientType = clientType;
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

    public boolean isMessageTraceOn() {
        return messageTraceOn;
    }

    public void setMessageTraceOn(boolean messageTraceOn) {
        this.messageTraceOn = messageTraceOn;
    }

    public boolean isForTrace() {
        return forTrace;
    }

    public void setForTrace(boolean forTrace) {
        this.forTrace = forTrace;
    }

    public int getSendTimeout() {
        return sendTimeout;
    }

    public void setSendTimeout(int sendTimeout) {
        this.sendTimeout = sendTimeout;
    }

    public int getRefreshRouteInterval() {
        return refreshRouteInterval;
    }

    public void setRefreshRouteInterval(int refreshRouteInterval) {
        this.refreshRouteInterval = refreshRouteInterval;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Checks run in order and the first failure throws, so only one problem is reported per call.
     * For example, a null type together with an empty address reports only "clientType is null".
     */
    public void validate() throws ClientException {
        if (this.clientType == null) {
            String error = "clientType is null";
            throw new ClientException(error, ClientExceptionCode.INVALID_PARAMETER.getCode());
        }
        if (StringUtils.isEmpty(metaServerAddress)) {
            String error = "metaServerAddress is empty";
            throw new ClientException(error, ClientExceptionCode.INVALID_PARAMETER.getCode());
        }
        if (this.maxRetryTimes < 0) {
            String error = String.format("maxRetryTimes:%d is invalid", this.maxRetryTimes);
            throw new ClientException(error, ClientExceptionCode.INVALID_PARAMETER.getCode());
        }
        // An interval of 0 or -5 fails here, while 1 passes.
        if (this.refreshRouteInterval <= 0) {
            String error = String.format("refreshRouteInterval:%d is invalid", this.refreshRouteInterval);
            throw new ClientException(error, ClientExceptionCode.INVALID_PARAMETER.getCode());
        }
    }
}
