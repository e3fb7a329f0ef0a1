/*
 * Tests the SDK producers built by JCQClientFactory against the server from StandInTestSupport.
 * The plain producer's single, batch, async and async batch sends must each succeed. Their message
 * ids must match, in order, the ids a pull consumer then reads from the topic. The global order
 * producer must keep a batch and a following single send in sequence. Each test starts its
 * producer and shuts it down in a finally block.
 */
package com.taltevik.jcq.sdk;

import com.taltevik.jcq.StandInTestSupport;
import com.taltevik.jcq.client.consumer.PullConsumer;
import com.taltevik.jcq.sdk.auth.UserCredential;
import com.taltevik.jcq.sdk.producer.GlobalOrderProducer;
import com.taltevik.jcq.sdk.producer.Producer;
import com.taltevik.jcq.sdk.producer.ProducerConfig;
import com.taltevik.jcq.sdk.producer.async.AsyncSendBatchCallback;
import com.taltevik.jcq.sdk.producer.async.AsyncSendCallback;
import com.taltevik.jcq.sdk.producer.model.ResultCode;
import com.taltevik.jcq.sdk.producer.model.SendBatchResult;
import com.taltevik.jcq.sdk.producer.model.SendResult;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class SdkProducerTest extends StandInTestSupport {

    private ProducerConfig sdkProducerConfig() {
        ProducerConfig producerConfig = new ProducerConfig();
        producerConfig.setMetaServerAddress(server.getMetaServerAddress());
        return producerConfig;
    }

    @Test
    public void theFourSendCallsSucceedWithMessageIds() throws Exception {
        Producer producer = JCQClientFactory.getInstance().createProducer(new UserCredential(ACCESS_KEY, SECRET_KEY), sdkProducerConfig());
        producer.start();
        // Both async callbacks put either their result or their exception into this one queue.
        // After a poll, a reported exception makes the cast throw ClassCastException. A timeout
        // leaves null, which throws NullPointerException at the assertions.
        final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        try {
            SendResult single = producer.sendMessage(message("one-0", "single", null));
            SendBatchResult batch = producer.sendBatchMessage(Arrays.asList(message("one-0", "b1", null), message("one-0", "b2", null)));
            producer.sendMessageAsync(message("one-0", "async", null), new AsyncSendCallback() {
                @Override
                public void onResult(SendResult sendResult) {
                    results.add(sendResult);
                }

                @Override
                public void onException(Throwable throwable) {
                    results.add(throwable);
                }
            });
            // The test waits for the first async result before starting the async batch. This
            // keeps the four sends in a known order, and the id comparison below depends on that
            // order.
            SendResult async = (SendResult) results.poll(10, TimeUnit.SECONDS);
            producer.sendBatchMessageAsync(Arrays.asList(message("one-0", "ab1", null), message("one-0", "ab2", null)), new AsyncSendBatchCallback() {
                @Override
                public void onResult(SendBatchResult sendBatchResult) {
                    results.add(sendBatchResult);
                }

                @Override
                public void onException(Throwable throwable) {
                    results.add(throwable);
                }
            });
            SendBatchResult asyncBatch = (SendBatchResult) results.poll(10, TimeUnit.SECONDS);

            assertEquals(ResultCode.SUCCESS, single.getResultCode());
            assertEquals(ResultCode.SUCCESS, batch.getResultCode());
            assertEquals(ResultCode.SUCCESS, async.getResultCode());
            assertEquals(ResultCode.SUCCESS, asyncBatch.getResultCode());
            // Expected ids follow send order: 1 single, 2 from the batch, 1 async and 2 from the
            // async batch. That makes 6 ids, which must equal the pulled ids one for one.
            List<String> ids = new ArrayList<>(Arrays.asList(single.getMessageId()));
            ids.addAll(batch.getMessageIds());
            ids.add(async.getMessageId());
            ids.addAll(asyncBatch.getMessageIds());
            List<String> pulledIds = new ArrayList<>();
            // Message is written with its full package name because this file imports no Message
            // class.
            for (com.taltevik.jcq.protocol.Message message : drain(startedPullConsumer("sdk-producer"), "one-0", 0)) {
                pulledIds.add(message.getMessageId());
            }
            assertEquals(ids, pulledIds);
        } finally {
            producer.shutdown();
        }
    }

    @Test
    public void globalOrderBatchComesBackInOrder() throws Exception {
        GlobalOrderProducer producer = JCQClientFactory.getInstance().createGlobalOrderProducer(new UserCredential(ACCESS_KEY, SECRET_KEY), sdkProducerConfig());
        producer.start();
        try {
            List<com.taltevik.jcq.protocol.Message> messages = new ArrayList<>();
            for (int i = 0; i < 10; i++) {
                messages.add(message("order-0", "order-" + i, null));
            }
            // This line checks only that the batch returns ids. Order is checked by the pull at
            // the end of the test.
            assertNotNull(producer.sendBatchMessage(messages).getMessageIds());
            assertEquals(ResultCode.SUCCESS, producer.sendMessage(message("order-0", "order-10", null)).getResultCode());

            PullConsumer consumer = startedPullConsumer("sdk-order");
            List<String> expected = new ArrayList<>();
            // i <= 10 gives 11 bodies: order-0 to order-9 from the batch, then order-10 from the
            // single send.
            for (int i = 0; i <= 10; i++) {
                expected.add("order-" + i);
            }
            assertEquals(expected, bodies(drain(consumer, "order-0", 0)));
        } finally {
            producer.shutdown();
        }
    }
}
