/*
 * Declares the pull-style consumer: synchronous and asynchronous pulls from a topic with a filter,
 * with an optional maxMessages or queueId. It also declares acknowledgement of an offset in a
 * queue with an AckAction, again synchronous or asynchronous.
 */
package com.taltevik.jcq.client.consumer;

import com.taltevik.jcq.client.Exception.ClientException;
import com.taltevik.jcq.common.filter.FilterExpression;
import com.taltevik.jcq.common.message.AckAction;
import com.taltevik.jcq.protocol.client.AckMessageResponse;
import com.taltevik.jcq.protocol.client.PullMessageResponse;

public interface PullConsumer extends Consumer {

    PullMessageResponse pullMessage(String topicName, FilterExpression filterExpression) throws ClientException;

    PullMessageResponse pullMessage(String topicName, FilterExpression filterExpression, int maxMessages) throws ClientException;

    PullMessageResponse pullMessageFromQueue(String topicName, FilterExpression filterExpression, int queueId) throws ClientException;

    void pullMessageAsync(String topicName, FilterExpression filterExpression, AsyncPullCallback callback) throws ClientException;

    /**
     *
     * @param ackOffset  acknowledge offset
     * @param ackAction  mark if consumer consume successful
     */
    AckMessageResponse ackMessage(String topicName, long ackOffset, AckAction ackAction, int queueId) throws ClientException;

    /**
     * Unlike ackMessage, the async form takes the callback before queueId, so callers must not
     * copy the argument order between the two.
     */
    void ackMessageAsync(String topicName, long offset, AckAction ackAction, AsyncAckCallback callback, int queueId) throws ClientException;
}
