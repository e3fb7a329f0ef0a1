/*
 * Declares the push-style consumer: topics are subscribed with a listener and a filter, and pushed
 * batches arrive through receiveMessages.
 */
package com.taltevik.jcq.client.consumer;

import com.taltevik.jcq.client.Exception.ClientException;
import com.taltevik.jcq.common.filter.FilterExpression;
import com.taltevik.jcq.protocol.Message;

import java.util.List;

public interface SubscribeConsumer extends Consumer {

	void subscribeTopic(String topicName, MessageListener messageListener,
			FilterExpression filterExpression) throws ClientException;

	void unsubscribeTopic(String topicName) throws ClientException;

	/**
	 * RequestHandler calls this for each decoded push, passing the push's messages, ack index and
	 * broker group id.
	 */
	void receiveMessages(List<Message> messages, long ackIndex, String brokerGroupId);
}
