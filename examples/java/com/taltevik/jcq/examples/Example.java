/*
 * Runs one topic through the SDK's three client kinds in order, each built from the shared factory
 * singleton with the same credential and started before use. The producer sends first, so the pull
 * consumer and then the push consumer have three messages to read. Both consumer group ids end
 * with the current time, so each run normally uses groups that differ from earlier runs. The push
 * listener counts down a latch that main waits on. All three clients are shut down at the end,
 * whether or not that wait ran out.
 */
package com.taltevik.jcq.examples;

import com.taltevik.jcq.client.consumer.ConsumeResult;
import com.taltevik.jcq.client.consumer.MessageListener;
import com.taltevik.jcq.common.message.AckAction;
import com.taltevik.jcq.protocol.Message;
import com.taltevik.jcq.sdk.JCQClientFactory;
import com.taltevik.jcq.sdk.auth.UserCredential;
import com.taltevik.jcq.sdk.consumer.Consumer;
import com.taltevik.jcq.sdk.consumer.ConsumerConfig;
import com.taltevik.jcq.sdk.consumer.PullConsumer;
import com.taltevik.jcq.sdk.consumer.PullConsumerConfig;
import com.taltevik.jcq.sdk.consumer.model.PullResult;
import com.taltevik.jcq.sdk.producer.Producer;
import com.taltevik.jcq.sdk.producer.ProducerConfig;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sends a message and a batch, pulls and acks them, then receives them again through a push
 * consumer of another group. Settings come from system properties: meta.server.addr (read by the
 * SDK configs themselves), accessKey, secretKey and topic.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        UserCredential userCredential = new UserCredential(System.getProperty("accessKey"), System.getProperty("secretKey"));
        String topic = System.getProperty("topic");
        JCQClientFactory factory = JCQClientFactory.getInstance();

        ProducerConfig producerConfig = new ProducerConfig();
        Producer producer = factory.createProducer(userCredential, producerConfig);
        producer.start();
        // The producer must be started before sending; the send result carries the id the broker
        // assigned.
        System.out.println("sent " + producer.sendMessage(message(topic, "hello")).getMessageId());
        System.out.println("sent batch " + producer.sendBatchMessage(Arrays.asList(message(topic, "batch-1"),
                message(topic, "batch-2"))).getMessageIds());

        PullConsumerConfig pullConsumerConfig = new PullConsumerConfig();
        // Appending the current time gives the group a new id on each run.
        pullConsumerConfig.setConsumerGroupId("example-pull-" + System.currentTimeMillis());
        PullConsumer pullConsumer = factory.createPullConsumer(userCredential, pullConsumerConfig);
        pullConsumer.start();
        PullResult pullResult = pullConsumer.pullMessage(topic, null);
        print("pulled", pullResult.getMessages());
        // The ack is sent only when the pull returned an ack index, and that index acks the whole
        // pulled batch at once.
        if (pullResult.getAckIndex() != null) {
            System.out.println("ack " + pullConsumer.ackMessage(topic, pullResult.getAckIndex(), AckAction.SUCCESS).getResultCode());
        }

        ConsumerConfig consumerConfig = new ConsumerConfig();
        consumerConfig.setConsumerGroupId("example-push-" + System.currentTimeMillis());
        Consumer consumer = factory.createConsumer(userCredential, consumerConfig);
        // Three is one message from the single send plus the two from the batch.
        final CountDownLatch received = new CountDownLatch(3);
        consumer.subscribeTopic(topic, new MessageListener() {
            @Override
            public ConsumeResult consumeMessages(List<Message> messages) {
                print("received", messages);
                // The latch drops once per message rather than once per call, so a batch of two
                // counts as two.
                for (int i = 0; i < messages.size(); i++) {
                    received.countDown();
                }
                return ConsumeResult.SUCCESS;
            }
        }, null);
        // The listener is subscribed before start, so it is in place before any message can be
        // delivered.
        consumer.start();
        // The boolean result of await is ignored, so main goes on to shut down after ten seconds
        // even if fewer than three messages arrived.
        received.await(10, TimeUnit.SECONDS);

        consumer.shutdown();
        pullConsumer.shutdown();
        producer.shutdown();
    }

    private static Message message(String topic, String body) {
        Message message = new Message();
        message.setTopic(topic);
        // Bodies are UTF-8 here, and print decodes them as UTF-8, so the text comes back
        // unchanged.
        message.setBody(body.getBytes(StandardCharsets.UTF_8));
        return message;
    }

    private static void print(String what, List<Message> messages) {
        // A null list is treated as empty, so a pull that returns no messages prints nothing.
        for (Message message : messages == null ? Arrays.<Message>asList() : messages) {
            System.out.println(what + " " + new String(message.getBody(), StandardCharsets.UTF_8));
        }
    }
}
