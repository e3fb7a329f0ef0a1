/*
 * Carries the outcome of sending a batch of messages: a result code, the ids of the messages, a
 * short response code and a remark. Only the result code and the id list have setters, so the
 * response code and remark are fixed once a constructor sets them.
 */
package com.taltevik.jcq.sdk.producer.model;

import java.util.List;

public class SendBatchResult {
    private ResultCode resultCode;
    private List<String> messageIds;
    /**
     * Stays zero unless the four-argument constructor sets it; remark likewise stays null.
     */
    private short responseCode = 0;
    private String remark;

    public SendBatchResult() {
    }

    public SendBatchResult(ResultCode resultCode, List<String> messageIds) {
        this.resultCode = resultCode;
        // Keeps the list reference passed in, so later changes to that list show through
        // getMessageIds.
        this.messageIds = messageIds;
    }

    public SendBatchResult(ResultCode resultCode, List<String> messageIds, short responseCode, String remark) {
        this.resultCode = resultCode;
        this.messageIds = messageIds;
        this.responseCode = responseCode;
        this.remark = remark;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    public void setResultCode(ResultCode resultCode) {
        this.resultCode = resultCode;
    }

    public List<String> getMessageIds() {
        return this.messageIds;
    }

    public void setMessageIds(List<String> messageIds) {
        this.messageIds = messageIds;
    }

    public String getRemark() {
        return remark;
    }

    public short getResponseCode() {
        return responseCode;
    }
}
