/*
 * Push-style consumer contract: on top of start and shutdown, callers register a MessageListener
 * per topic with a FilterExpression, and can later drop that topic's subscription.
 */
package com.taltevik.jcq.sdk.consumer;

import com.taltevik.jcq.client.Exception.ClientException;
import com.taltevik.jcq.client.consumer.MessageListener;
import com.taltevik.jcq.common.filter.FilterExpression;
import com.taltevik.jcq.sdk.LifeCycle;

public interface Consumer extends LifeCycle {

    void subscribeTopic(String topic, MessageListener messageListener,
                        FilterExpression filterExpression) throws ClientException;

    void unsubscribeTopic(String topic) throws ClientException;
}
