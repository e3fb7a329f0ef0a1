/*
 * Tests the SDK pull consumer. The ack token returned by a pull must acknowledge that batch
 * exactly once. The global FIFO pull consumer must hand out one message per pull. ackMessage must
 * reject a badly formed token with the OTHER code before it checks whether the consumer is
 * running. sdkConfig gives each test its own consumer group.
 */
package com.taltevik.jcq.sdk;

import com.taltevik.jcq.StandInTestSupport;
import com.taltevik.jcq.client.Exception.ClientException;
import com.taltevik.jcq.client.Exception.ClientExceptionCode;
import com.taltevik.jcq.client.consumer.ConsumerFactory;
import com.taltevik.jcq.common.message.AckAction;
import com.taltevik.jcq.sdk.auth.UserCredential;
import com.taltevik.jcq.sdk.consumer.PullConsumer;
import com.taltevik.jcq.sdk.consumer.PullConsumerConfig;
import com.taltevik.jcq.sdk.consumer.impl.DefaultPullConsumerImpl;
import com.taltevik.jcq.sdk.consumer.model.PullResult;
import com.taltevik.jcq.sdk.producer.model.ResultCode;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class SdkPullConsumerTest extends StandInTestSupport {

    private PullConsumerConfig sdkConfig(String consumerGroupId) {
        PullConsumerConfig pullConsumerConfig = new PullConsumerConfig();
        pullConsumerConfig.setMetaServerAddress(server.getMetaServerAddress());
        pullConsumerConfig.setConsumerGroupId(consumerGroupId);
        return pullConsumerConfig;
    }

    @Test
    public void tokenAcksThePulledBatch() throws Exception {
        startedProducer().sendMessage(Arrays.asList(message("one-0", "a", null), message("one-0", "b", null)));
        PullConsumer consumer = JCQClientFactory.getInstance().createPullConsumer(new UserCredential(ACCESS_KEY, SECRET_KEY), sdkConfig("sdk-pull"));
        consumer.start();
        try {
            PullResult pulled = consumer.pullMessage("one-0", null);
            assertEquals(Arrays.asList("a", "b"), bodies(pulled.getMessages()));

            // The same token is accepted only once, so the second ack with it is expected to fail.
            // With both messages acked, the next pull is expected to carry no ack token.
            assertEquals(ResultCode.SUCCESS, consumer.ackMessage("one-0", pulled.getAckIndex(), AckAction.SUCCESS).getResultCode());
            assertEquals(ResultCode.FAILED, consumer.ackMessage("one-0", pulled.getAckIndex(), AckAction.SUCCESS).getResultCode());
            assertNull(consumer.pullMessage("one-0", null).getAckIndex());
        } finally {
            consumer.shutdown();
        }
    }

    @Test
    public void globalFifoPullConsumerGetsOneMessagePerPull() throws Exception {
        startedProducer().sendMessage(Arrays.asList(message("order-1", "first", null), message("order-1", "second", null)));
        PullConsumer consumer = JCQClientFactory.getInstance().createGlobalFIFOPullConsumer(new UserCredential(ACCESS_KEY, SECRET_KEY), sdkConfig("sdk-fifo"));
        consumer.start();
        try {
            PullResult first = consumer.pullMessage("order-1", null);
            assertEquals(Collections.singletonList("first"), bodies(first.getMessages()));
            // The first message is acked before the next pull, and that pull is expected to return
            // only the second message.
            consumer.ackMessage("order-1", first.getAckIndex(), AckAction.SUCCESS);
            assertEquals(Collections.singletonList("second"), bodies(consumer.pullMessage("order-1", null).getMessages()));
        } finally {
            consumer.shutdown();
        }
    }

    @Test
    public void malformedTokenIsRefusedBeforeAnyCall() throws Exception {
        // not started: a token that got past parsing would fail on the client state instead
        PullConsumer consumer = new DefaultPullConsumerImpl(ConsumerFactory.getInstance().createPullConsumer(ACCESS_KEY, SECRET_KEY, consumerConfig("sdk-token")));
        // Each of these tokens is expected to fail parsing with OTHER: an empty token, a missing
        // second part, three parts, a negative first part and a negative second part. The token is
        // passed as the assertion message, so a failure names the token that slipped through.
        for (String token : Arrays.asList("", "3|", "3|120|7", "-1|5", "3|-5")) {
            try {
                consumer.ackMessage("one-1", token, AckAction.SUCCESS);
                fail("token " + token);
            } catch (ClientException e) {
                assertEquals(token, ClientExceptionCode.OTHER.getCode(), e.getCode());
            }
        }
        // 0|5 is well formed, so it gets past parsing and fails on the client state instead. This
        // shows that parsing runs before the state check.
        try {
            consumer.ackMessage("one-1", "0|5", AckAction.SUCCESS);
            fail("consumer is not running");
        } catch (ClientException e) {
            assertEquals(ClientExceptionCode.OPERATION_NOT_SUPPORTED_BY_CURRENT_CLIENT_STATE.getCode(), e.getCode());
        }
    }
}
