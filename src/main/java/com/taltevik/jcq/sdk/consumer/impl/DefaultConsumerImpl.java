/*
 * Passes each SDK consumer call on, unchanged, to the wrapped SubscribeConsumer. Subscribing,
 * unsubscribing, start and shutdown therefore behave, and throw, just as the client consumer does.
 */
package com.taltevik.jcq.sdk.consumer.impl;

import com.taltevik.jcq.client.Exception.ClientException;
import com.taltevik.jcq.client.consumer.MessageListener;
import com.taltevik.jcq.client.consumer.SubscribeConsumer;
import com.taltevik.jcq.common.filter.FilterExpression;
import com.taltevik.jcq.sdk.consumer.Consumer;

/**
 * Adapts the client SubscribeConsumer to the SDK interface.
 */
public class DefaultConsumerImpl implements Consumer {

    /**
     * Set once by the constructor, with no null check. A null here fails only when the first
     * method is called.
     */
    private SubscribeConsumer subscribeConsumer;

    public DefaultConsumerImpl(SubscribeConsumer subscribeConsumer) {
        this.subscribeConsumer = subscribeConsumer;
    }

    @Override
    public void subscribeTopic(String topic, MessageListener messageListener, FilterExpression filterExpression)
            throws ClientException {
        // The filter expression goes through as given, null included.
        subscribeConsumer.subscribeTopic(topic, messageListener, filterExpression);
    }

    @Override
    public void unsubscribeTopic(String topic) throws ClientException {
        subscribeConsumer.unsubscribeTopic(topic);
    }

    @Override
    public void start() throws ClientException {
        subscribeConsumer.start();
    }

    @Override
    public void shutdown() throws ClientException {
        subscribeConsumer.shutdown();
    }
}
