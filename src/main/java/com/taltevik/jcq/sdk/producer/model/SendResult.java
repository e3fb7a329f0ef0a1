/*
 * Carries the outcome of sending one message: a result code, its message id, a short response code
 * and a remark. The response code and remark have getters but no setters, so only the
 * four-argument constructor can give them values.
 */
package com.taltevik.jcq.sdk.producer.model;

public class SendResult {
    private ResultCode resultCode;
    private String messageId;
    private short responseCode = 0;
    private String remark;

    public SendResult() {
    }

    /**
     * Leaves responseCode at zero and remark null.
     */
    public SendResult(ResultCode resultCode, String messageId) {
        this.resultCode = resultCode;
        this.messageId = messageId;
    }

    public SendResult(ResultCode resultCode, String messageId, short responseCode, String remark) {
        this.resultCode = resultCode;
        this.messageId = messageId;
        this.responseCode = responseCode;
        this.remark = remark;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    public void setResultCode(ResultCode resultCode) {
        this.resultCode = resultCode;
    }

    public String getMessageId() {
        return this.messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getRemark() {
        return remark;
    }

    public short getResponseCode() {
        return responseCode;
    }
}
