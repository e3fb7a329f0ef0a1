/*
 * Holds producer settings on top of the inherited client settings: a per-message size limit, a
 * batch count limit, the message type, a compression threshold and switch, and whether send logs
 * are written at info level. Defaults are set on the fields, and the setters accept any value.
 * validate() is the one place where bad values are rejected. The producer reads these getters on
 * every send, and toString supplies the text of the factory's creation log.
 */
package com.taltevik.jcq.client.producer;

import com.taltevik.jcq.client.Exception.ClientException;
import com.taltevik.jcq.client.Exception.ClientExceptionCode;
import com.taltevik.jcq.client.common.ClientConfig;
import com.taltevik.jcq.common.message.MessageType;

/**
 * args or config of producer instance
 */
public class ProducerConfig extends ClientConfig {

    /**
     * single msg max size, byte. default 256k.
     */
    private int maxMsgSize = 256 * 1024;
    /**
     * max msg numbers of a batch. default 32
     */
    private int maxMsgNumsPerBatch = 32;
    /**
     * message type. default NORMAL
     */
    private MessageType messageType = MessageType.NORMAL;
    /**
     * when message size is not smaller than this, message body will be compressed. default 4096. unit: byte.
     */
    private int compressMessageThreshold = 4096;
    /**
     * enable compress message body when message size reaches threshold. default true
     */
    private boolean enableCompress = true;

    /**
     * enable Info level send msg log
     */
    private boolean showInfoLevelSendMsgLog = true;

    public boolean getShowInfoLevelSendMsgLog() {
        return showInfoLevelSendMsgLog;
    }

    public void setShowInfoLevelSendMsgLog(boolean showInfoLevelSendMsgLog) {
        this.showInfoLevelSendMsgLog = showInfoLevelSendMsgLog;
    }

    public int getMaxMsgSize() {
        return maxMsgSize;
    }

    public void setMaxMsgSize(int maxMsgSize) {
        this.maxMsgSize = maxMsgSize;
    }

    public int getMaxMsgNumsPerBatch() {
        return maxMsgNumsPerBatch;
    }

    public void setMaxMsgNumsPerBatch(int maxMsgNumsPerBatch) {
        this.maxMsgNumsPerBatch = maxMsgNumsPerBatch;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public int getCompressMessageThreshold() {
        return compressMessageThreshold;
    }

    public void setCompressMessageThreshold(int compressMessageThreshold) {
        this.compressMessageThreshold = compressMessageThreshold;
    }

    public boolean isEnableCompress() {
        return enableCompress;
    }

    public void setEnableCompress(boolean enableCompress) {
        this.enableCompress = enableCompress;
    }

    /**
     * Runs the parent checks first, so a bad base setting is reported before any producer setting.
     * After that, the checks run in field order and stop at the first failure, each throwing
     * INVALID_PARAMETER with the value in the message, e.g. maxMsgSize 0 gives "maxMsgSize:0 is
     * invalid". The two boolean flags are not checked.
     */
    @Override
    public void validate() throws ClientException {
        super.validate();

        if (this.maxMsgSize <= 0) {
            throw new ClientException(
                    String.format("maxMsgSize:%d is invalid", this.maxMsgSize),
                    ClientExceptionCode.INVALID_PARAMETER.getCode());
        }
        if (this.maxMsgNumsPerBatch <= 0) {
            throw new ClientException(
                    String.format("maxMsgNumsPerBatch:%d is invalid", this.maxMsgNumsPerBatch),
                    ClientExceptionCode.INVALID_PARAMETER.getCode());

        }
        if (this.messageType == null) {
            throw new ClientException(
                    "messageType is null",
                    ClientExceptionCode.INVALID_PARAMETER.getCode());

        }
        // Must be at least 1; the producer compresses when the body length is greater than or
        // equal to this value, so a threshold of 1 compresses every non-empty body.
        if (this.compressMessageThreshold <= 0) {
            throw new ClientException(
                    String.format("compressMessageThreshold:%d is invalid", this.compressMessageThreshold),
                    ClientExceptionCode.INVALID_PARAMETER.getCode());
        }
    }

    /**
     * Prints the inherited clientType, metaServerAddress and maxRetryTimes alongside the producer
     * fields, but leaves out showInfoLevelSendMsgLog.
     */
    @Override
    public String toString() {
        return "ProducerConfig{" +
                "maxMsgSize=" + maxMsgSize +
                ", maxMsgNumsPerBatch=" + maxMsgNumsPerBatch +
                ", messageType=" + messageType +
                ", clientType=" + clientType +
                ", metaServerAddress='" + metaServerAddress + '\'' +
                ", maxRetryTimes=" + maxRetryTimes +
                ", compressMessageThreshold=" + compressMessageThreshold +
                ", enableCompress=" + enableCompress +
                "} ";
    }
}
