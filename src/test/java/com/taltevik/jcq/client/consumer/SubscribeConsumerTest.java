package com.taltevik.jcq.client.consumer;

import com.taltevik.jcq.StandInTestSupport;
import com.taltevik.jcq.client.Exception.ClientException;
import com.taltevik.jcq.client.common.RemotingApiWrapper;
import com.taltevik.jcq.client.producer.Producer;
import com.taltevik.jcq.common.filter.FilterExpression;
import com.taltevik.jcq.protocol.Message;
import com.taltevik.jcq.stubs.StandInServer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SubscribeConsumerTest extends StandInTestSupport {

    /**
     * Records every message it sees; fails the first failures calls.
     */
    private static class RecordingListener implements MessageListener {
        /**
         * The consumer's threads append to this list while the test thread reads its size, which
         * is why a copy-on-write list is used.
         */
        final List<Message> messages = new CopyOnWriteArrayList<>();
        final AtomicInteger calls = new AtomicInteger();
        final int failures;

        RecordingListener(int failures) {
            this.failures = failures;
        }

        @Override
        public ConsumeResult consumeMessages(List<Message> batch) {
            messages.addAll(batch);
            // With failures = 3, calls 1 to 3 return FAILED and call 4 onward returns SUCCESS; the
            // whole batch is recorded either way.
            return calls.incrementAndGet() <= failures ? ConsumeResult.FAILED : ConsumeResult.SUCCESS;
        }

        /**
         * Gives eventually a condition to poll, so tests wait for deliveries without a fixed
         * sleep.
         */
        Callable<Boolean> hasAtLeast(final int count) {
            return new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return messages.size() >= count;
                }
            };
        }
    }

    /**
     * The factory returns a consumer that has not been started; tests subscribe first or start it
     * through started(...).
     */
    private SubscribeConsumer subscribeConsumer(ConsumerConfig consumerConfig) throws Exception {
        return ConsumerFactory.getInstance().createSubscribeConsumer(ACCESS_KEY, SECRET_KEY, consumerConfig);
    }

    @Test
    public void subscribeBeforeAndAfterStartConsumesAndSettles() throws Exception {
        Producer producer = startedProducer();
        SubscribeConsumer consumer = subscribeConsumer(consumerConfig("push-basic"));
        RecordingListener before = new RecordingListener(0);
        RecordingListener after = new RecordingListener(0);
        // Subscribing before start checks that the subscription is kept and served once the
        // consumer runs.
        consumer.subscribeTopic("one-0", before, null);
        // waiting messages are pushed as soon as the subscription is made, while start still runs
        producer.sendMessage(Arrays.asList(message("one-0", "a", null), message("one-0", "b", null)));
        started(consumer);
        // Subscribing after start must take effect without a restart.
        consumer.subscribeTopic("one-1", after, null);
        producer.sendMessage(message("one-1", "c", null));

        assertTrue(eventually(before.hasAtLeast(2)));
        assertTrue(eventually(after.hasAtLeast(1)));
        assertEquals(Arrays.asList("a", "b"), bodies(before.messages));
        assertEquals(Collections.singletonList("c"), bodies(after.messages));
        // acked SUCCESS: nothing is left for the group and nothing comes again
        Thread.sleep(500);
        assertEquals(2, before.messages.size());
        // A pull consumer in the same group finds queue 0 empty, showing the pushed messages were
        // acked and not left for the group.
        assertTrue(drain(startedPullConsumer("push-basic"), "one-0", 0).isEmpty());
    }

    @Test
    public void tagFilterLetsOnlyFittingMessagesThrough() throws Exception {
        SubscribeConsumer consumer = subscribeConsumer(consumerConfig("push-filter"));
        RecordingListener listener = new RecordingListener(0);
        // The filter "wanted" must also pass the message tagged "x,wanted", because one shared tag
        // is enough.
        consumer.subscribeTopic("one-2", listener, new FilterExpression("wanted"));
        started(consumer);

        startedProducer().sendMessage(Arrays.asList(message("one-2", "skip", "other"), message("one-2", "take", "wanted"),
                message("one-2", "untagged", null), message("one-2", "last", "x,wanted")));

        assertTrue(eventually(listener.hasAtLeast(2)));
        Thread.sleep(300);
        // Only "take" and "last" carry the tag; "skip" has another tag and "untagged" has none.
        assertEquals(Arrays.asList("take", "last"), bodies(listener.messages));
    }

    @Test
    public void failingListenerIsRetriedThenTheBrokerRedelivers() throws Exception {
        ConsumerConfig consumerConfig = consumerConfig("push-retry");
        // A retry limit of 2 gives three client-side tries; the listener fails three calls, so all
        // three fail before the consumer acks CONSUME_FAILED.
        consumerConfig.setConsumeMaxRetryTimes(2);
        SubscribeConsumer consumer = subscribeConsumer(consumerConfig);
        RecordingListener listener = new RecordingListener(3);
        consumer.subscribeTopic("one-3", listener, null);
        started(consumer);

        startedProducer().sendMessage(message("one-3", "retry", null));

        // three tries on the client, a CONSUME_FAILED ack, then the broker's second delivery
        assertTrue(eventually(listener.hasAtLeast(4)));
        Thread.sleep(300);
        // Exactly four calls: the fourth succeeds, so the broker must not deliver the message a
        // third time.
        assertEquals(4, listener.calls.get());
        assertEquals(Collections.nCopies(4, "retry"), bodies(listener.messages));
    }

    @Test
    public void unsubscribeStopsDelivery() throws Exception {
        Producer producer = startedProducer();
        SubscribeConsumer consumer = subscribeConsumer(consumerConfig("push-unsubscribe"));
        RecordingListener listener = new RecordingListener(0);
        consumer.subscribeTopic("one-4", listener, null);
        started(consumer);
        producer.sendMessage(message("one-4", "before", null));
        assertTrue(eventually(listener.hasAtLeast(1)));

        // After unsubscribing, a new message on the same topic must not reach the listener.
        consumer.unsubscribeTopic("one-4");
        producer.sendMessage(message("one-4", "after", null));

        Thread.sleep(500);
        assertEquals(Collections.singletonList("before"), bodies(listener.messages));
    }

    @Test
    public void twoConsumersOfOneGroupSplitTheQueues() throws Exception {
        RecordingListener firstListener = new RecordingListener(0);
        RecordingListener secondListener = new RecordingListener(0);
        List<SubscribeConsumer> consumers = new ArrayList<>();
        for (RecordingListener listener : Arrays.asList(firstListener, secondListener)) {
            ConsumerConfig consumerConfig = consumerConfig("push-split");
            // A short route refresh interval lets both consumers learn about each other and
            // rebalance within the sleep below.
            consumerConfig.setRefreshRouteInterval(1);
            SubscribeConsumer consumer = subscribeConsumer(consumerConfig);
            consumer.subscribeTopic("four-0", listener, null);
            consumers.add(started(consumer));
        }
        // both consumers refresh their routes and rebalance
        Thread.sleep(2500);

        Producer producer = startedProducer();
        for (int queueId = 0; queueId < 4; queueId++) {
            // Each message goes to a chosen queue, one message for each of queues 0 to 3, so the
            // queue ids received show who owns which queue.
            producer.sendMessage(message("four-0", "q" + queueId, null), 0, queueId);
        }

        assertTrue(eventually(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return firstListener.messages.size() + secondListener.messages.size() >= 4;
            }
        }));
        Set<Integer> firstQueues = queueIds(firstListener.messages);
        Set<Integer> secondQueues = queueIds(secondListener.messages);
        // With four queues and two consumers, each should receive two distinct queues.
        assertEquals(2, firstQueues.size());
        assertEquals(2, secondQueues.size());
        firstQueues.retainAll(secondQueues);
        // The two sets share no queue, so no queue was consumed by both members of the group.
        assertTrue(firstQueues.isEmpty());
    }

    @Test
    public void aShutdownThatCannotReachTheBrokerStillStopsTheConsumerThreads() throws Exception {
        StandInServer lostServer = new StandInServer(settings());
        lostServer.start();
        final String brokerAddress = lostServer.getBrokerAddress();
        ConsumerConfig consumerConfig = consumerConfig("push-lost-broker");
        consumerConfig.setMetaServerAddress(lostServer.getMetaServerAddress());
        // Taking a snapshot of the checker threads before the consumer starts lets the test
        // isolate the single thread this consumer adds.
        Set<Thread> checkersBefore = checkerThreads();
        SubscribeConsumer consumer = subscribeConsumer(consumerConfig);
        consumer.subscribeTopic("one-8", new RecordingListener(0), null);
        consumer.start();
        Set<Thread> ownCheckers = checkerThreads();
        ownCheckers.removeAll(checkersBefore);
        assertEquals(1, ownCheckers.size());
        final Thread checker = ownCheckers.iterator().next();

        lostServer.shutdown();
        // Waits until the client sees the broker connection as inactive, so shutdown really cannot
        // reach it.
        assertTrue(eventually(() -> !RemotingApiWrapper.getInstance().isConnectionActive(brokerAddress)));
        try {
            // Shutdown still throws ClientException because its unsubscribe fails, yet the
            // connection-check thread must end anyway.
            consumer.shutdown();
            fail("the unsubscribe cannot reach the broker");
        } catch (ClientException expected) {
            // the threads are stopped all the same
        }
        assertTrue(eventually(() -> !checker.isAlive()));
    }

    /**
     * Finds connection-check threads by their name prefix across every live thread in the JVM.
     */
    private static Set<Thread> checkerThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("ConnectionCheckScheduleThread_")) {
                threads.add(thread);
            }
        }
        return threads;
    }

    private static Set<Integer> queueIds(List<Message> messages) {
        Set<Integer> queueIds = new HashSet<>();
        for (Message message : messages) {
            queueIds.add(message.getQueueId());
        }
        return queueIds;
    }
}
