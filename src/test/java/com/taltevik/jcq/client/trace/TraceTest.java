/*
 * Checks message tracing: turning tracing on makes a client create its own trace producer, and the
 * produce and consume steps of a message are written as trace points to "trace-topic". One test
 * shows that a trace producer that cannot be built makes the host client's constructor fail; the
 * other sends one message through a traced producer and a traced subscribe consumer, then reads
 * the trace topic back with a pull consumer and parses each body into a TracePoint.
 */
package com.taltevik.jcq.client.trace;

import com.taltevik.jcq.StandInTestSupport;
import com.taltevik.jcq.client.Exception.ClientException;
import com.taltevik.jcq.client.Exception.ClientExceptionCode;
import com.taltevik.jcq.client.consumer.ConsumeResult;
import com.taltevik.jcq.client.consumer.ConsumerConfig;
import com.taltevik.jcq.client.consumer.ConsumerFactory;
import com.taltevik.jcq.client.consumer.MessageListener;
import com.taltevik.jcq.client.consumer.PullConsumer;
import com.taltevik.jcq.client.consumer.SubscribeConsumer;
import com.taltevik.jcq.client.producer.Producer;
import com.taltevik.jcq.client.producer.ProducerConfig;
import com.taltevik.jcq.client.producer.ProducerFactory;
import com.taltevik.jcq.client.producer.impl.DefaultProducerImpl;
import com.taltevik.jcq.common.trace.TracePoint;
import com.taltevik.jcq.common.trace.TraceStringHelper;
import com.taltevik.jcq.common.trace.TraceType;
import com.taltevik.jcq.protocol.Message;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class TraceTest extends StandInTestSupport {

    @Test
    public void aTraceProducerThatCannotBeCreatedFailsTheHostClientsCreation() {
        // This config sets no meta server address, so building the internal trace producer fails
        // and the constructor throws INVALID_PARAMETER.
        ProducerConfig producerConfig = new ProducerConfig();
        producerConfig.setMessageTraceOn(true);
        try {
            new DefaultProducerImpl(ACCESS_KEY, SECRET_KEY, "trace-host", producerConfig);
            fail("the trace producer has no meta server address");
        } catch (ClientException expected) {
            assertEquals(ClientExceptionCode.INVALID_PARAMETER.getCode(), expected.getCode());
        }
    }

    @Test
    public void produceAndConsumePointsReachTheTraceTopic() throws Exception {
        ProducerConfig producerConfig = producerConfig();
        // Tracing is turned on for both the producer and the consumer, so produce points and
        // consume points are both written.
        producerConfig.setMessageTraceOn(true);
        Producer producer = started(ProducerFactory.getInstance().createProducer(ACCESS_KEY, SECRET_KEY, producerConfig));
        ConsumerConfig consumerConfig = consumerConfig("traced-group");
        consumerConfig.setMessageTraceOn(true);
        SubscribeConsumer consumer = ConsumerFactory.getInstance().createSubscribeConsumer(ACCESS_KEY, SECRET_KEY, consumerConfig);
        consumer.subscribeTopic("one-5", new MessageListener() {
            @Override
            public ConsumeResult consumeMessages(List<Message> messages) {
                return ConsumeResult.SUCCESS;
            }
        }, null);
        started(consumer);

        final String messageId = producer.sendMessage(message("one-5", "traced", null)).getMessageIds().get(0);

        // A separate group reads the trace topic, so its reads do not affect the traced group.
        final PullConsumer traceReader = startedPullConsumer("trace-reader");
        final List<TracePoint> points = new ArrayList<>();
        assertTrue(eventually(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Reads queues 0 and 1 of the trace topic on each poll and adds the parsed points
                // to the shared list.
                for (int queueId = 0; queueId < 2; queueId++) {
                    for (Message traceMessage : drain(traceReader, "trace-topic", queueId)) {
                        points.add(TraceStringHelper.getTracePointFromTraceString(body(traceMessage)));
                    }
                }
                // Three points are expected: PRODUCE, BEFORE_CONSUME and AFTER_CONSUME for the
                // single message.
                return points.size() >= 3;
            }
        }));
        List<TraceType> types = new ArrayList<>();
        for (TracePoint point : points) {
            // Every point read back must belong to the one traced message.
            assertEquals(messageId, point.getMessageId());
            types.add(point.getTraceType());
        }
        assertTrue(types.contains(TraceType.PRODUCE));
        assertTrue(types.contains(TraceType.BEFORE_CONSUME));
        assertTrue(types.contains(TraceType.AFTER_CONSUME));
        for (TracePoint point : points) {
            // Only the consume points carry a consumer group and tenant; the produce point is
            // skipped in this check.
            if (point.getTraceType() != TraceType.PRODUCE) {
                assertEquals("traced-group", point.getConsumerGroupId());
                assertEquals("tenant-0", point.getTenantId());
            }
        }
    }
}
