package com.taltevik.jcq.sdk.producer.async;

import com.taltevik.jcq.sdk.producer.model.SendBatchResult;

/**
 * (异步)批量发送消息回调接口
 */
public interface AsyncSendBatchCallback {

    /**
     * 连接成功后回调.
     *
     * @param sendBatchResult
     */
    void onResult(SendBatchResult sendBatchResult);

    /**
     * 连接出现错误异常时回调.
     *
     * @param throwable
     */
    void onException(Throwable throwable);

}
