/*
 * Contract for a component that maps topics to listeners and accepts message batches, with their
 * ack index and broker group, for consumption. It also has start and shutdown.
 */
package com.taltevik.jcq.client.consumer;

import com.taltevik.jcq.protocol.Message;

import java.util.List;

public interface ConsumeService {

    void registerTopic(String topic, MessageListener listener);

    void unregisterTopic(String topic);

    void submitMessages(String topic, List<Message> messages, long ackIndex, String brokerGroupId);

    void start();

    void shutdown();
}
