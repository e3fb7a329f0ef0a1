package com.taltevik.jcq.sdk.producer.async;

import com.taltevik.jcq.sdk.producer.model.SendResult;

/**
 * (异步)单条消息发送回调接口
 */
public interface AsyncSendCallback {

    /**
     * 连接成功后回调.
     *
     * @param sendResult
     */
    void onResult(SendResult sendResult);

    /**
     * 连接出现错误异常时回调.
     *
     * @param throwable
     */
    void onException(Throwable throwable);

}
