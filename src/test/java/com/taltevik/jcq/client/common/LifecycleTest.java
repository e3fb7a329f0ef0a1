/*
 * Runs real clients against the shared server to check state rules, refusals and group membership.
 * A call before start and a start after shutdown must both fail with the client-state code. A
 * wrong secret key and an unknown topic both surface as NOT_FOUND_QUEUE on send, and neither may
 * break topics the client already uses. Group membership is read straight from the meta server
 * through RemotingApiWrapper, so the shutdown test checks what the server records.
 */
package com.taltevik.jcq.client.common;

import com.taltevik.jcq.StandInTestSupport;
import com.taltevik.jcq.client.Exception.ClientException;
import com.taltevik.jcq.client.Exception.ClientExceptionCode;
import com.taltevik.jcq.client.consumer.ConsumeResult;
import com.taltevik.jcq.client.consumer.ConsumerFactory;
import com.taltevik.jcq.client.consumer.MessageListener;
import com.taltevik.jcq.client.consumer.PullConsumer;
import com.taltevik.jcq.client.consumer.SubscribeConsumer;
import com.taltevik.jcq.client.producer.Producer;
import com.taltevik.jcq.client.producer.ProducerFactory;

import com.taltevik.jcq.common.client.ClientInstanceType;
import com.taltevik.jcq.protocol.client.GetTopicRouteInfoRequestV2;
import com.taltevik.jcq.protocol.Message;
import com.taltevik.jcq.protocol.client.GetTopicRouteInfoResponseV2;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class LifecycleTest extends StandInTestSupport {

    @Test
    public void callsOutsideRunningAndStartAfterShutdownAreRefused() throws Exception {
        // Created without started(), because this test drives the lifecycle itself and shuts the
        // producer down inside the test.
        Producer producer = ProducerFactory.getInstance().createProducer(ACCESS_KEY, SECRET_KEY, producerConfig());
        try {
            producer.sendMessage(message("one-0", "early", null));
            fail("send before start");
        } catch (ClientException e) {
            assertEquals(ClientExceptionCode.OPERATION_NOT_SUPPORTED_BY_CURRENT_CLIENT_STATE.getCode(), e.getCode());
        }
        producer.start();
        producer.shutdown();
        try {
            producer.start();
            fail("start after shutdown");
        } catch (ClientException e) {
            assertEquals(ClientExceptionCode.OPERATION_NOT_SUPPORTED_BY_CURRENT_CLIENT_STATE.getCode(), e.getCode());
        }
    }

    @Test
    public void wrongSecretKeyAndUnknownTopicFailTheCall() throws Exception {
        // The wrong secret is refused with the same code as an unknown topic, so assertNotFound
        // covers both.
        Producer wrongKey = started(ProducerFactory.getInstance().createProducer(ACCESS_KEY, "wrong-sk", producerConfig()));
        Producer producer = startedProducer();

        assertNotFound(wrongKey, "one-0");
        assertNotFound(producer, "no-such-topic");
    }

    @Test
    public void anUnknownTopicLeavesTheClientsOwnTopicsWorking() throws Exception {
        Producer producer = startedProducer();
        // "a" is sent before the failed lookup and "b" after it, so an unknown topic must not stop
        // later sends to one-6.
        producer.sendMessage(message("one-6", "a", null));
        assertNotFound(producer, "no-such-topic");
        producer.sendMessage(message("one-6", "b", null));

        final List<Message> received = new CopyOnWriteArrayList<>();
        // Not passed to started(); the test shuts it down itself at the end.
        SubscribeConsumer consumer = ConsumerFactory.getInstance().createSubscribeConsumer(ACCESS_KEY, SECRET_KEY, consumerConfig("lifecycle-unknown"));
        MessageListener listener = new MessageListener() {
            @Override
            public ConsumeResult consumeMessages(List<Message> messages) {
                received.addAll(messages);
                return ConsumeResult.SUCCESS;
            }
        };
        consumer.subscribeTopic("one-6", listener, null);
        consumer.start();
        // Subscribing to a missing topic after start must not stop the existing subscription,
        // which message "c" then checks.
        consumer.subscribeTopic("no-such-topic", listener, null);
        producer.sendMessage(message("one-6", "c", null));

        assertTrue(eventually(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for at least 3 rather than exactly 3, so extra deliveries still end the
                // wait and are then caught by the equality check below.
                return received.size() >= 3;
            }
        }));
        // Strict order a, b, c is expected because one-6 has a single queue.
        assertEquals(Arrays.asList("a", "b", "c"), bodies(received));
        consumer.shutdown();
    }

    @Test
    public void shutdownUnregistersTheClientAtTheMetaServer() throws Exception {
        PullConsumer stays = startedPullConsumer("lifecycle-group");
        // Each consumer pulls four-1 once before membership is read; the test relies on that pull
        // making it a member of the group.
        stays.pullMessage("four-1", null);
        // Not passed to started(), because the test shuts it down itself; shutdownClients would
        // otherwise call shutdown on it a second time.
        PullConsumer leaves = ConsumerFactory.getInstance().createPullConsumer(ACCESS_KEY, SECRET_KEY, consumerConfig("lifecycle-group"));
        leaves.start();
        leaves.pullMessage("four-1", null);
        assertTrue(groupMembers(stays).contains(leaves.getConsumerId()));

        leaves.shutdown();

        // Membership is read right after shutdown, with no wait, so shutdown must have
        // unregistered the consumer before it returned.
        List<String> members = groupMembers(stays);
        assertTrue(members.contains(stays.getConsumerId()));
        assertFalse(members.contains(leaves.getConsumerId()));
    }

    /**
     * Sends a consumer route request for four-1 synchronously, as the given consumer, and returns
     * the client ids the response lists under four-1.
     */
    private static List<String> groupMembers(PullConsumer consumer) throws ClientException {
        GetTopicRouteInfoRequestV2 request = new GetTopicRouteInfoRequestV2();
        request.setTopics(Collections.singletonList("four-1"));
        request.setClientId(consumer.getConsumerId());
        request.setClientInstanceType(ClientInstanceType.CONSUMER);
        request.setConsumerGroupId(consumer.getConsumerGroupId());
        return RemotingApiWrapper.getInstance().sync(consumer, server.getMetaServerAddress(), request,
                GetTopicRouteInfoResponseV2.class).getClientMaps().get("four-1");
    }

    /**
     * Sends one message and passes only if the send throws NOT_FOUND_QUEUE; a successful send or
     * any other code fails the test.
     */
    private static void assertNotFound(Producer producer, String topic) {
        try {
            producer.sendMessage(message(topic, "x", null));
            fail("expected a refusal for " + topic);
        } catch (ClientException e) {
            assertEquals(ClientExceptionCode.NOT_FOUND_QUEUE.getCode(), e.getCode());
        }
    }
}
