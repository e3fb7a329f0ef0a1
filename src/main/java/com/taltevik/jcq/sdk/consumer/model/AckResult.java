/*
 * Wraps the result code of an ack; nothing can change it after construction.
 */
package com.taltevik.jcq.sdk.consumer.model;

import com.taltevik.jcq.sdk.producer.model.ResultCode;

public class AckResult {
    private ResultCode resultCode;

    public AckResult(ResultCode resultCode) {
        this.resultCode = resultCode;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }
}
