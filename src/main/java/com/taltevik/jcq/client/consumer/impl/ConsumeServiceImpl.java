/*
 * Turns each pushed batch into two queued tasks: a consume task on one fixed-size pool that calls
 * the topic's listener, and then an ack task on a second pool that reports the outcome to the
 * broker. The owning consumer supplies pool sizes, the retry count, broker group addresses and the
 * trace hook, and the ack path ends by completing the batch's trace points through it. The
 * listener is looked up when the batch runs, not when it is submitted, so registering or removing
 * one also affects batches already queued. start only prestarts threads; the pools accept work
 * from construction on.
 */
package com.taltevik.jcq.client.consumer.impl;

import com.taltevik.jcq.client.Exception.ClientException;
import com.taltevik.jcq.client.common.ClientConstants;
import com.taltevik.jcq.client.common.RemotingApiWrapper;
import com.taltevik.jcq.client.consumer.ConsumeResult;
import com.taltevik.jcq.client.consumer.ConsumeService;
import com.taltevik.jcq.client.consumer.Consumer;
import com.taltevik.jcq.client.consumer.ConsumerConfig;
import com.taltevik.jcq.client.consumer.MessageListener;
import com.taltevik.jcq.common.message.AckAction;
import com.taltevik.jcq.common.thread.ThreadFactoryImpl;
import com.taltevik.jcq.protocol.Message;
import com.taltevik.jcq.protocol.client.AckMessageRequest;
import com.taltevik.jcq.protocol.client.AckMessageResponse;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs each topic's listener on the consume pool. A batch is consumed once and retried up to
 * consumeMaxRetryTimes more times while the listener fails; it is then acked on the ack pool,
 * SUCCESS or CONSUME_FAILED, at the address of the broker group that pushed it.
 */
public class ConsumeServiceImpl implements ConsumeService {

    private static final Logger logger = LoggerFactory.getLogger(ConsumeServiceImpl.class);

    /**
     * Shared singleton that carries out the synchronous ack request.
     */
    private final RemotingApiWrapper remotingApiWrapper = RemotingApiWrapper.getInstance();

    private final Consumer consumer;

    /**
     * One listener per topic: registering the same topic again replaces the earlier listener. A
     * concurrent map is used because consume threads read it while subscribe and unsubscribe
     * change it.
     */
    private final ConcurrentMap<String, MessageListener> topicListeners = new ConcurrentHashMap<>();

    private final ThreadPoolExecutor consumeExecutor;

    private final ThreadPoolExecutor ackExecutor;

    /**
     * The pools exist from here on, because the broker may push as soon as the first subscription
     * is made, before start.
     */
    public ConsumeServiceImpl(Consumer consumer) {
        this.consumer = consumer;
        ConsumerConfig consumerConfig = consumer.getConsumerConfig();
        // Core and maximum size are equal and keep-alive is zero, so the pool has a fixed number
        // of threads. Its queue is bounded by messageBufferSize, so at most that many batches wait
        // besides the ones running; the default abort policy throws once the queue is full.
        consumeExecutor = new ThreadPoolExecutor(consumerConfig.getConsumePoolCoreSize(), consumerConfig.getConsumePoolCoreSize(),
                0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(consumerConfig.getMessageBufferSize()),
                new ThreadFactoryImpl(ClientConstants.CONSUME_THREAD_NAME));
        // Same fixed shape as the consume pool, with the queue bounded by ackBufferSize.
        ackExecutor = new ThreadPoolExecutor(consumerConfig.getAckPoolCoreSize(), consumerConfig.getAckPoolCoreSize(),
                0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(consumerConfig.getAckBufferSize()),
                new ThreadFactoryImpl(ClientConstants.ACK_THREAD_NAME));
    }

    @Override
    public void registerTopic(String topic, MessageListener listener) {
        topicListeners.put(topic, listener);
    }

    @Override
    public void unregisterTopic(String topic) {
        topicListeners.remove(topic);
    }

    @Override
    public void start() {
        // Creates every core thread now instead of on first submit; work submitted earlier is
        // still queued and picked up.
        consumeExecutor.prestartAllCoreThreads();
        ackExecutor.prestartAllCoreThreads();
    }

    @Override
    public void shutdown() {
        // shutdown refuses new work but lets tasks already queued run to the end.
        consumeExecutor.shutdown();
        ackExecutor.shutdown();
    }

    /**
     * A batch that finds the pool full is dropped with a warning; the broker holds it as unacked.
     */
    @Override
    public void submitMessages(final String topic, final List<Message> messages, final long ackIndex, final String brokerGroupId) {
        try {
            consumeExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    // All tries finish before the ack is queued, so the ack always reports the
                    // final outcome.
                    final boolean success = consume(topic, messages);
                    // The ack goes on its own pool, so the consume thread is free for the next
                    // batch instead of waiting on the broker round trip.
                    ackExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            ack(topic, ackIndex, brokerGroupId, success);
                        }
                    });
                }
            });
        } catch (RejectedExecutionException e) {
            // Reached when every consume thread is busy and messageBufferSize batches are already
            // waiting.
            logger.warn("consumer:{} cannot consume messages of topic:{} ackIndex:{}, exception:{}",
                    consumer.getConsumerId(), topic, ackIndex, e.toString());
        }
    }

    private boolean consume(String topic, List<Message> messages) {
        MessageListener listener = topicListeners.get(topic);
        if (listener == null) {
            logger.warn("consumer:{} has no listener for topic:{}", consumer.getConsumerId(), topic);
            // A topic with no listener counts as a failure without any try and is acked as
            // CONSUME_FAILED.
            return false;
        }
        // Tries are the first call plus the retries: with consumeMaxRetryTimes of 2, i runs from 1
        // to 3, so the listener is called at most three times.
        int maxTryTimes = consumer.getConsumerConfig().getConsumeMaxRetryTimes() + 1;
        for (int i = 1; i <= maxTryTimes; i++) {
            try {
                // Any result other than SUCCESS, null included, counts as a failed try and leads
                // to another call.
                if (listener.consumeMessages(messages) == ConsumeResult.SUCCESS) {
                    return true;
                }
            } catch (Exception e) {
                // A thrown exception is logged and treated like a failed result, so the loop goes
                // on to the next try.
                logger.warn("consumer:{} listener of topic:{} threw:{}", consumer.getConsumerId(), topic, e);
            }
            logger.warn("consumer:{} failed to consume messages of topic:{}, try number:{}", consumer.getConsumerId(), topic, i);
        }
        return false;
    }

    private void ack(String topic, long ackIndex, String brokerGroupId, boolean success) {
        // The address is read from the queue selector's current map at ack time, using the group
        // id the batch arrived with.
        String brokerAddress = consumer.getQueueSelector().getBrokerGroupAddressMap().get(brokerGroupId);
        AckMessageRequest ackMessageRequest = new AckMessageRequest();
        ackMessageRequest.setTopic(topic);
        ackMessageRequest.setConsumerGroupId(consumer.getConsumerGroupId());
        ackMessageRequest.setAckIndex(ackIndex);
        ackMessageRequest.setAckAction(success ? AckAction.SUCCESS : AckAction.CONSUME_FAILED);
        // Stays null when the call throws, and a null response marks the trace as failed.
        AckMessageResponse ackMessageResponse = null;
        try {
            ackMessageResponse = remotingApiWrapper.sync(consumer, brokerAddress, ackMessageRequest, AckMessageResponse.class);
            logger.debug("consumer:{} ack ackIndex:{} of topic:{} to broker:{} got response:{}",
                    consumer.getConsumerId(), ackIndex, topic, brokerAddress, ackMessageResponse);
        } catch (ClientException e) {
            logger.warn("consumer:{} failed to ack ackIndex:{} of topic:{} to broker:{}, exception:{}",
                    consumer.getConsumerId(), ackIndex, topic, brokerAddress, e);
        }
        // The trace counts as success only if the listener succeeded and the broker also reported
        // the ack as successful.
        consumer.completeAndAppendAfterConsumeTracePoints(ackMessageResponse, brokerAddress, ackIndex,
                success && ackMessageResponse != null && ackMessageResponse.success());
    }
}
