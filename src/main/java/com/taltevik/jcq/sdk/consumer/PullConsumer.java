package com.taltevik.jcq.sdk.consumer;

import com.taltevik.jcq.client.Exception.ClientException;
import com.taltevik.jcq.common.filter.FilterExpression;
import com.taltevik.jcq.common.message.AckAction;
import com.taltevik.jcq.sdk.LifeCycle;
import com.taltevik.jcq.sdk.consumer.async.AsyncAckCallback;
import com.taltevik.jcq.sdk.consumer.async.AsyncPullCallback;
import com.taltevik.jcq.sdk.consumer.model.AckResult;
import com.taltevik.jcq.sdk.consumer.model.PullResult;

/**
 * Consumer that fetches messages on demand instead of registering a listener. Each pull and ack
 * has a blocking form and an async form that reports through a callback. JCQClientFactory
 * configures the global FIFO variant to fetch one message per pull. An ack names the topic and the
 * receipt handle, plus an AckAction.
 */
public interface PullConsumer extends LifeCycle {

    /**
     * pull message from the specific topic
     *
     * @param topic
     * @param filterExpression
     * @return
     * @throws ClientException
     */
    PullResult pullMessage(String topic, FilterExpression filterExpression)
            throws ClientException;

    /**
     * pull message asynchronously
     *
     * @param topic
     * @param filterExpression
     * @param asyncPullCallback
     * @throws ClientException
     */
    void pullMessageAsync(String topic, FilterExpression filterExpression,
                          AsyncPullCallback asyncPullCallback) throws ClientException;

    /**
     * ack the message synchronously
     * @param ackAction
     * @param receiptHandle
     * @return
     * @throws ClientException
     */
    AckResult ackMessage(String topic, String receiptHandle, AckAction ackAction) throws ClientException;


    /**
     * ack message asynchronously
     * @param topic
     * @param receiptHandle
     * @param ackAction
     * @param asyncAckCallback
     * @throws ClientException
     */
    void ackMessageAsync(String topic, String receiptHandle, AckAction ackAction,
                         AsyncAckCallback asyncAckCallback) throws ClientException;
}
