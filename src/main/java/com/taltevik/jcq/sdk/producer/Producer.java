package com.taltevik.jcq.sdk.producer;

import com.taltevik.jcq.client.Exception.ClientException;
import com.taltevik.jcq.protocol.Message;
import com.taltevik.jcq.sdk.LifeCycle;
import com.taltevik.jcq.sdk.producer.async.AsyncSendBatchCallback;
import com.taltevik.jcq.sdk.producer.async.AsyncSendCallback;
import com.taltevik.jcq.sdk.producer.model.SendBatchResult;
import com.taltevik.jcq.sdk.producer.model.SendResult;

import java.util.List;

/**
 * 生产者接口
 */
public interface Producer extends LifeCycle{

    /**
     * 单条消息发送.
     *
     * @param message 消息
     * @return
     * @throws ClientException
     */
    SendResult sendMessage(Message message) throws ClientException;

    /**
     * (异步)单条消息发送.
     *
     * @param message 消息
     * @param asyncSendCallback
     * @throws ClientException
     */
    void sendMessageAsync(Message message, AsyncSendCallback asyncSendCallback) throws ClientException;

    /**
     * 批量发送消息.
     *
     * @param messages
     * @return
     * @throws ClientException
     */
    SendBatchResult sendBatchMessage(List<Message> messages) throws ClientException;

    /**
     * (异步)批量发送消息.
     *
     * @param messages
     * @param asyncSendBatchCallback
     * @throws ClientException
     */
    void sendBatchMessageAsync(List<Message> messages, AsyncSendBatchCallback asyncSendBatchCallback) throws ClientException;



}
