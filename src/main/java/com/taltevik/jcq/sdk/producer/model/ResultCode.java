package com.taltevik.jcq.sdk.producer.model;

/**
 * 生产消息返回码
 */
public enum ResultCode {

    //成功
    SUCCESS,

    //失败
    FAILED
    ;

}
