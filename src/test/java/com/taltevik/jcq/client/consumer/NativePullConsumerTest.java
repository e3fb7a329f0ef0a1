package com.taltevik.jcq.client.consumer;

import com.taltevik.jcq.StandInTestSupport;
import com.taltevik.jcq.client.producer.Producer;
import com.taltevik.jcq.common.filter.FilterExpression;
import com.taltevik.jcq.common.message.AckAction;
import com.taltevik.jcq.protocol.Message;
import com.taltevik.jcq.protocol.ResponseCode;
import com.taltevik.jcq.protocol.client.AckMessageResponse;
import com.taltevik.jcq.protocol.client.PullMessageResponse;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NativePullConsumerTest extends StandInTestSupport {

    @Test
    public void pullWithAndWithoutCountThenAckSettles() throws Exception {
        Producer producer = startedProducer();
        PullConsumer consumer = startedPullConsumer("pull-count");
        // The three messages go in one batch, so they keep their order m1, m2, m3.
        producer.sendMessage(Arrays.asList(message("one-0", "m1", null), message("one-0", "m2", null), message("one-0", "m3", null)));

        // A count of 1 limits the pull to the first message and leaves the other two waiting.
        PullMessageResponse first = consumer.pullMessage("one-0", null, 1);
        assertEquals(Collections.singletonList("m1"), bodies(first.getMessages()));
        assertTrue(consumer.ackMessage("one-0", first.getAckIndex(), AckAction.SUCCESS, 0).success());
        // Without a count, the pull returns everything still waiting, here m2 and m3.
        PullMessageResponse rest = consumer.pullMessage("one-0", null);
        assertEquals(Arrays.asList("m2", "m3"), bodies(rest.getMessages()));
        consumer.ackMessage("one-0", rest.getAckIndex(), AckAction.SUCCESS, 0);

        // Once every message is acked SUCCESS, the next pull returns null for the message list,
        // not an empty list.
        assertNull("settled messages do not come back", consumer.pullMessage("one-0", null).getMessages());
        AckMessageResponse again = consumer.ackMessage("one-0", rest.getAckIndex(), AckAction.SUCCESS, 0);
        // Acking an ack index that is already settled is refused with ACK_FAILED instead of
        // succeeding twice.
        assertEquals(ResponseCode.ACK_FAILED, again.getResponseCode());
    }

    @Test
    public void failedAckMakesTheBrokerDeliverAgain() throws Exception {
        startedProducer().sendMessage(message("one-1", "retry-me", null));
        PullConsumer consumer = startedPullConsumer("pull-retry");

        // Pulling straight from queue 0 avoids depending on which queue the producer chose for the
        // single message.
        PullMessageResponse first = consumer.pullMessageFromQueue("one-1", null, 0);
        // CONSUME_FAILED puts the message back, so the next pull on the same queue returns it.
        consumer.ackMessage("one-1", first.getAckIndex(), AckAction.CONSUME_FAILED, 0);
        PullMessageResponse second = consumer.pullMessageFromQueue("one-1", null, 0);

        assertEquals(Collections.singletonList("retry-me"), bodies(second.getMessages()));
        // The redelivered message has the same message id, so the broker hands back the same
        // message rather than a copy with a new id.
        assertEquals(first.getMessages().get(0).getMessageId(), second.getMessages().get(0).getMessageId());
    }

    @Test
    public void tagFilterPassesOnlyFittingMessages() throws Exception {
        startedProducer().sendMessage(Arrays.asList(message("one-2", "a", "tagA"), message("one-2", "b", "tagB"), message("one-2", "none", null)));
        PullConsumer consumer = startedPullConsumer("pull-filter");

        // The filter lists two tags, and a message passes if its tag is either one; the untagged
        // message and the tagA message are left out.
        PullMessageResponse response = consumer.pullMessage("one-2", new FilterExpression("tagB,tagC"));

        assertEquals(Collections.singletonList("b"), bodies(response.getMessages()));
    }

    @Test
    public void asyncPullAndAsyncAckReachTheirCallbacks() throws Exception {
        startedProducer().sendMessage(message("one-3", "async", null));
        PullConsumer consumer = startedPullConsumer("pull-async");
        final AtomicReference<PullMessageResponse> pulled = new AtomicReference<>();
        final CountDownLatch pullLatch = new CountDownLatch(1);
        // Both callbacks count the latch down, so the await returns on an error too, and the later
        // get() then finds nothing set.
        consumer.pullMessageAsync("one-3", null, new AsyncPullCallback() {
            @Override
            public void onResponse(PullMessageResponse pullMessageResponse) {
                pulled.set(pullMessageResponse);
                pullLatch.countDown();
            }

            @Override
            public void onException(Throwable t) {
                pullLatch.countDown();
            }
        });
        assertTrue(pullLatch.await(10, TimeUnit.SECONDS));
        Message message = pulled.get().getMessages().get(0);
        assertEquals("async", body(message));

        final AtomicReference<AckMessageResponse> acked = new AtomicReference<>();
        final CountDownLatch ackLatch = new CountDownLatch(1);
        // The async ack takes the pulled message's queue id as its last argument, and the ack
        // index comes from the same pull response.
        consumer.ackMessageAsync("one-3", pulled.get().getAckIndex(), AckAction.SUCCESS, new AsyncAckCallback() {
            @Override
            public void onResponse(AckMessageResponse ackMessageResponse) {
                acked.set(ackMessageResponse);
                ackLatch.countDown();
            }

            @Override
            public void onException(Throwable t) {
                ackLatch.countDown();
            }
        }, message.getQueueId());
        assertTrue(ackLatch.await(10, TimeUnit.SECONDS));
        assertTrue(acked.get().success());
    }
}
