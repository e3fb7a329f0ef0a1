package com.taltevik.jcq.client.producer;

import com.taltevik.jcq.client.Exception.ClientException;
import com.taltevik.jcq.client.common.ClientInstance;
import com.taltevik.jcq.protocol.Message;
import com.taltevik.jcq.protocol.client.SendMessageResponse;

import java.util.List;

/**
 * producer interface
 */
public interface Producer extends ClientInstance {

    /**
     * get producer id
     *
     * @return
     */
    public String getProducerId();

    /**
     * get producer config
     *
     * @return
     */
    public ProducerConfig getProducerConfig();

    /**
     * sync send message, block until got response
     *
     * @param message
     * @return
     * @throws ClientException
     */
    public SendMessageResponse sendMessage(Message message) throws ClientException;

    /**
     * sync send message, block until got response or exception happened
     *
     * @param message
     * @param timeout timeout time, the send timeout of config is used if not positive
     * @return
     * @throws ClientException
     */
    public SendMessageResponse sendMessage(Message message, long timeout) throws ClientException;

    /**
     * sync send message, block until got response or exception happened,
     * msgs will be sent to the specific queue id
     *
     * @param message
     * @param timeout timeout time, the send timeout of config is used if not positive
     * @param queueId  queue id to send, -1 means no specific queue
     * @return
     * @throws ClientException
     */
    public SendMessageResponse sendMessage(Message message, long timeout, int queueId) throws ClientException;

    /**
     * async send message, will not block thread.
     *
     * @param message
     * @param asyncSendCallback
     * @throws ClientException
     */
    public void sendMessageAsync(Message message, AsyncSendCallback asyncSendCallback) throws ClientException;

    /**
     * async send message, will not block thread.
     *
     * @param message
     * @param asyncSendCallback
     * @param timeout           timeout time, the send timeout of config is used if not positive
     * @throws ClientException
     */
    public void sendMessageAsync(Message message, AsyncSendCallback asyncSendCallback, long timeout) throws ClientException;

    /**
     * async send message, will not block thread.
     * msgs will be sent to the specific queue id
     *
     * @param message
     * @param asyncSendCallback
     * @param timeout           timeout time, the send timeout of config is used if not positive
     * @param queueId  queue id to send, -1 means no specific queue
     * @throws ClientException
     */
    public void sendMessageAsync(Message message, AsyncSendCallback asyncSendCallback, long timeout, int queueId) throws ClientException;

    /**
     * oneway send message, will not block thread.
     *
     * @param message
     * @throws ClientException
     */
    public void sendMessageOneway(Message message) throws ClientException;

    //====================================for list message send========================



    /**
     * sync send list of message, block until got response
     *
     * @param messages
     * @return
     * @throws ClientException
     */
    public SendMessageResponse sendMessage(List<Message> messages) throws ClientException;

    /**
     * sync send list of message, block until got response or exception happened
     *
     * @param messages
     * @param timeout  timeout time, the send timeout of config is used if not positive
     * @return
     * @throws ClientException
     */
    public SendMessageResponse sendMessage(List<Message> messages, long timeout) throws ClientException;

    /**
     * sync send list of message, block until got response or exception happened,
     * msgs will be sent to the specific queue id
     *
     * @param messages
     * @param timeout timeout time, the send timeout of config is used if not positive
     * @param queueId  queue id to send, -1 means no specific queue
     * @return
     * @throws ClientException
     */
    public SendMessageResponse sendMessage(List<Message> messages, long timeout, int queueId) throws ClientException;


    /**
     * async send list of message, will not block thread.
     *
     * @param messages
     * @param asyncSendCallback
     * @throws ClientException
     */
    public void sendMessageAsync(List<Message> messages, AsyncSendCallback asyncSendCallback) throws ClientException;

    /**
     * async send list of message, will not block thread.
     *
     * @param messages
     * @param asyncSendCallback
     * @param timeout           timeout time, the send timeout of config is used if not positive
     * @throws ClientException
     */
    public void sendMessageAsync(List<Message> messages, AsyncSendCallback asyncSendCallback, long timeout) throws ClientException;

    /**
     * async send list of message, will not block thread.
     * msgs will be sent to the specific queue id
     *
     * @param messages
     * @param asyncSendCallback
     * @param timeout           timeout time, the send timeout of config is used if not positive
     * @param queueId  queue id to send, -1 means no specific queue
     * @throws ClientException
     */
    public void sendMessageAsync(List<Message> messages, AsyncSendCallback asyncSendCallback, long timeout, int queueId) throws ClientException;


    /**
     * oneway send list of message, will not block thread.
     *
     * @param messages
     * @throws ClientException
     */
    public void sendMessageOneway(List<Message> messages) throws ClientException;
}
