/*
 * Tests the SDK push consumers built by JCQClientFactory against the server that
 * StandInTestSupport provides. A listener must receive every message sent to a topic in send
 * order, and the global FIFO consumer must receive them one per listener call. One helper does the
 * whole sequence: it subscribes with a listener, starts the consumer, sends the messages in one
 * producer call, gathers the listener's batches and shuts the consumer down.
 */
package com.taltevik.jcq.sdk;

import com.taltevik.jcq.StandInTestSupport;
import com.taltevik.jcq.client.consumer.ConsumeResult;
import com.taltevik.jcq.client.consumer.MessageListener;
import com.taltevik.jcq.protocol.Message;
import com.taltevik.jcq.sdk.auth.UserCredential;
import com.taltevik.jcq.sdk.consumer.Consumer;
import com.taltevik.jcq.sdk.consumer.ConsumerConfig;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

public class SdkConsumerTest extends StandInTestSupport {

    private List<List<String>> receiveBatches(boolean globalFifo, String topic, int messageCount) throws Exception {
        ConsumerConfig consumerConfig = new ConsumerConfig();
        consumerConfig.setMetaServerAddress(server.getMetaServerAddress());
        // The group id is derived from the topic, so the two tests use separate consumer groups
        // and neither sees the other's group state.
        consumerConfig.setConsumerGroupId("sdk-consumer-" + topic);
        UserCredential userCredential = new UserCredential(ACCESS_KEY, SECRET_KEY);
        Consumer consumer = globalFifo ? JCQClientFactory.getInstance().createGlobalFIFOConsumer(userCredential, consumerConfig)
                : JCQClientFactory.getInstance().createConsumer(userCredential, consumerConfig);
        // Batches travel from the listener to the test thread through this blocking queue. The
        // loop below polls it with a timeout.
        final BlockingQueue<List<String>> batches = new LinkedBlockingQueue<>();
        consumer.subscribeTopic(topic, new MessageListener() {
            @Override
            public ConsumeResult consumeMessages(List<Message> messages) {
                batches.add(bodies(messages));
                return ConsumeResult.SUCCESS;
            }
        }, null);
        consumer.start();
        try {
            List<Message> messages = new ArrayList<>();
            for (int i = 0; i < messageCount; i++) {
                messages.add(message(topic, "m" + i, null));
            }
            startedProducer().sendMessage(messages);
            List<List<String>> received = new ArrayList<>();
            int count = 0;
            // Batches are collected until their sizes add up to messageCount; for 3 messages that
            // is, for example, one batch of 3 or three batches of 1. If nothing arrives within 10
            // seconds, poll returns null and batch.size() throws, which fails the test.
            while (count < messageCount) {
                List<String> batch = batches.poll(10, TimeUnit.SECONDS);
                received.add(batch);
                count += batch.size();
            }
            return received;
        } finally {
            consumer.shutdown();
        }
    }

    @Test
    public void consumerListenerReceivesTheMessages() throws Exception {
        List<String> all = new ArrayList<>();
        for (List<String> batch : receiveBatches(false, "one-0", 3)) {
            all.addAll(batch);
        }
        assertEquals(Arrays.asList("m0", "m1", "m2"), all);
    }

    @Test
    public void globalFifoConsumerGetsOneMessagePerPush() throws Exception {
        assertEquals(Arrays.asList(Arrays.asList("m0"), Arrays.asList("m1"), Arrays.asList("m2")),
                receiveBatches(true, "order-0", 3));
    }
}
