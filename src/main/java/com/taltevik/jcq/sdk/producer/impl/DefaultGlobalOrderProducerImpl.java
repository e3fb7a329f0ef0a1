/*
 * Offers a client producer's synchronous single send, batch send, start and shutdown by wrapping
 * it in a DefaultProducerImpl. The response-to-result conversion is therefore the same code as for
 * the general producer. This class defines no asynchronous send.
 */
package com.taltevik.jcq.sdk.producer.impl;

import com.taltevik.jcq.client.Exception.ClientException;
import com.taltevik.jcq.protocol.Message;
import com.taltevik.jcq.sdk.producer.GlobalOrderProducer;
import com.taltevik.jcq.sdk.producer.model.SendBatchResult;
import com.taltevik.jcq.sdk.producer.model.SendResult;

import java.util.List;

/**
 * The synchronous sends of the SDK producer, over a client producer whose message type is ORDER.
 */
public class DefaultGlobalOrderProducerImpl implements GlobalOrderProducer {

    /**
     * Built by the constructor and never replaced; the client producer is reached only through it.
     */
    private DefaultProducerImpl producer;

    public DefaultGlobalOrderProducerImpl(com.taltevik.jcq.client.producer.Producer producer) {
        this.producer = new DefaultProducerImpl(producer);
    }

    @Override
    public SendResult sendMessage(Message message) throws ClientException {
        return producer.sendMessage(message);
    }

    @Override
    public SendBatchResult sendBatchMessage(List<Message> messages) throws ClientException {
        // The whole list goes through one client call, so one SendBatchResult covers every
        // message.
        return producer.sendBatchMessage(messages);
    }

    @Override
    public void start() throws ClientException {
        producer.start();
    }

    @Override
    public void shutdown() throws ClientException {
        producer.shutdown();
    }
}
