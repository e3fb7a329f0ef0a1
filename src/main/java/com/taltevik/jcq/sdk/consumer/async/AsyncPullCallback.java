package com.taltevik.jcq.sdk.consumer.async;

import com.taltevik.jcq.sdk.consumer.model.PullResult;

/**
 * (异步)拉取消息回调接口
 */
public interface AsyncPullCallback {

    /**
     * 信道返回结果后回调.
     *
     * @param pullResult
     */
    void onResult(PullResult pullResult);

    /**
     * 信道返回错误异常时回调.
     *
     * @param throwable
     */
    void onException(Throwable throwable);

}
