package com.taltevik.jcq.sdk.consumer.async;

import com.taltevik.jcq.sdk.consumer.model.AckResult;

/**
 * (异步)确认消息回调接口
 */
public interface AsyncAckCallback {

    /**
     * 信道返回结果后回调.
     *
     * @param ackResult
     */
    void onResult(AckResult ackResult);

    /**
     * 信道返回错误异常时回调.
     *
     * @param throwable
     */
    void onException(Throwable throwable);

}
