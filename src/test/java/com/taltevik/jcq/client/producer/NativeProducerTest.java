package com.taltevik.jcq.client.producer;

import com.taltevik.jcq.StandInTestSupport;
import com.taltevik.jcq.client.Exception.ClientException;
import com.taltevik.jcq.client.Exception.ClientExceptionCode;
import com.taltevik.jcq.client.consumer.PullConsumer;
import com.taltevik.jcq.common.constants.MessageConstants;
import com.taltevik.jcq.protocol.Message;
import com.taltevik.jcq.protocol.client.SendMessageResponse;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class NativeProducerTest extends StandInTestSupport {

    @Test
    public void everySendModeDeliversMessagesWithBodyTagsAndIds() throws Exception {
        Producer producer = startedProducer();
        PullConsumer consumer = startedPullConsumer("native-producer");

        // Only this message carries a tag, so the tag check below can look at the first pulled
        // message.
        SendMessageResponse single = producer.sendMessage(message("one-0", "single", "tagA"));
        SendMessageResponse batch = producer.sendMessage(Arrays.asList(message("one-0", "batch-1", null), message("one-0", "batch-2", null)));
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<SendMessageResponse> asyncResponse = new AtomicReference<>();
        // Both callback paths count the latch down, so the await returns on failure too, leaving
        // the response unset.
        producer.sendMessageAsync(message("one-0", "async", null), new AsyncSendCallback() {
            @Override
            public void onResponse(SendMessageResponse response) {
                asyncResponse.set(response);
                latch.countDown();
            }

            @Override
            public void onException(Throwable throwable) {
                latch.countDown();
            }
        });
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        // A one-way send returns no response, so its arrival is checked only by pulling it back.
        producer.sendMessageOneway(message("one-0", "oneway", null));

        assertTrue(single.success() && batch.success() && asyncResponse.get().success());
        assertEquals(2, batch.getMessageIds().size());
        List<Message> pulled = new ArrayList<>();
        // The pull loop retries for up to 10 seconds, because the one-way message gives no signal
        // of when it is stored.
        long deadline = System.currentTimeMillis() + 10000;
        while (pulled.size() < 5 && System.currentTimeMillis() < deadline) {
            pulled.addAll(drain(consumer, "one-0", 0));
        }
        // All sends went to topic one-0, and the reads come from its queue 0, so the order of the
        // sends is expected to be kept.
        assertEquals(Arrays.asList("single", "batch-1", "batch-2", "async", "oneway"), bodies(pulled));
        assertEquals(single.getMessageIds().get(0), pulled.get(0).getMessageId());
        assertEquals("tagA", pulled.get(0).getProperties().get(MessageConstants.PROPERTY_TAGS));
        // The batch response lists the ids in the order of the messages in the batch.
        assertEquals(batch.getMessageIds(), Arrays.asList(pulled.get(1).getMessageId(), pulled.get(2).getMessageId()));
    }

    @Test
    public void sendToChosenQueueLandsInThatQueue() throws Exception {
        Producer producer = startedProducer();
        PullConsumer consumer = startedPullConsumer("chosen-queue");

        // The middle arguments choose queue 2 of the four-queue topic explicitly.
        producer.sendMessage(message("four-0", "to-queue-2", null), 0, 2);

        assertEquals(Collections.singletonList("to-queue-2"), bodies(drain(consumer, "four-0", 2)));
        // A neighbouring queue stays empty, so the send did not fall back to another queue.
        assertTrue(drain(consumer, "four-0", 1).isEmpty());
    }

    @Test
    public void bodyOverThresholdTravelsCompressedAndComesBackWhole() throws Exception {
        Producer producer = startedProducer();
        PullConsumer consumer = startedPullConsumer("compressed");
        // Ten thousand bytes of 'x' compress well, so the body is far over the threshold and
        // shrinks.
        byte[] body = new byte[10000];
        Arrays.fill(body, (byte) 'x');
        Message message = message("one-1", "", null);
        // A clone is sent because the producer replaces the message's body with the compressed
        // bytes, while the original array is kept for comparing.
        message.setBody(body.clone());

        producer.sendMessage(message);

        assertTrue("sent body is compressed", message.getBody().length < body.length);
        // The consumer gets back the full uncompressed body, byte for byte equal to the original.
        assertArrayEquals(body, drain(consumer, "one-1", 0).get(0).getBody());
    }

    @Test
    public void sizeAndBatchRulesRefuseWithTheirCodes() throws Exception {
        Producer producer = startedProducer();
        // One byte over 4 MiB, the smallest body the test expects to be refused for size.
        byte[] oversized = new byte[4 * 1024 * 1024 + 1];
        Message big = message("one-2", "", null);
        big.setBody(oversized);

        // Each case is expected to throw before sending: an empty list, a batch mixing two topics,
        // an oversized body, and a queue id of 7 that the topic is expected to lack.
        assertRefused(ClientExceptionCode.MESSAGE_EMPTY, producer, new ArrayList<Message>(), -1);
        assertRefused(ClientExceptionCode.MESSAGE_TOPIC_NOT_UNIQUE_IN_BATCH, producer,
                Arrays.asList(message("one-2", "a", null), message("one-3", "b", null)), -1);
        assertRefused(ClientExceptionCode.MESSAGE_SIZE_EXCEEDED, producer, Collections.singletonList(big), -1);
        assertRefused(ClientExceptionCode.NOT_FOUND_QUEUE, producer, Collections.singletonList(message("one-2", "a", null)), 7);
    }

    /**
     * Sends through the queue-id overload and fails the test unless a ClientException with the
     * expected code is thrown.
     */
    private static void assertRefused(ClientExceptionCode code, Producer producer, List<Message> messages, int queueId) {
        try {
            producer.sendMessage(messages, 0, queueId);
            fail("expected " + code);
        } catch (ClientException e) {
            assertEquals(code.getCode(), e.getCode());
        }
    }
}
