package com.taltevik.jcq.sdk.producer;

import com.taltevik.jcq.client.Exception.ClientException;
import com.taltevik.jcq.protocol.Message;
import com.taltevik.jcq.sdk.LifeCycle;
import com.taltevik.jcq.sdk.producer.model.SendBatchResult;
import com.taltevik.jcq.sdk.producer.model.SendResult;

import java.util.List;

/**
 * 全局顺序消息生产者.
 */
public interface GlobalOrderProducer extends LifeCycle{

    /**
     * 单条消息发送.
     *
     * @param message
     * @return
     * @throws ClientException
     */
    SendResult sendMessage(Message message) throws ClientException;

    /**
     * 批量发送消息.
     *
     * @param messages
     * @return
     * @throws ClientException
     */
    SendBatchResult sendBatchMessage(List<Message> messages) throws ClientException;


}
