/*
 * A push consumer that keeps, per topic, its filter, the broker channel saved for each broker
 * group, and the set of queues it has subscribed. subscribeTopic and unsubscribeTopic record
 * topics locally and, once RUNNING, send subscribe or unsubscribe requests to every broker address
 * holding the topic's queues. doBeforeStart subscribes all recorded topics and undoes them on
 * failure. It then starts a checker that runs every second and re-subscribes when a saved channel
 * changed or went inactive, plus a single thread that applies queue rebalance results.
 * receiveMessages groups pushed batches by topic for the consume service. Shutdown unsubscribes
 * every topic before stopping these threads.
 */
package com.taltevik.jcq.client.consumer.impl;

import com.taltevik.jcq.client.Exception.ClientException;
import com.taltevik.jcq.client.Exception.ClientExceptionCode;
import com.taltevik.jcq.client.common.QueueRebalanceListener;
import com.taltevik.jcq.client.consumer.ConsumeService;
import com.taltevik.jcq.client.consumer.ConsumerConfig;
import com.taltevik.jcq.client.consumer.MessageListener;
import com.taltevik.jcq.client.consumer.SubscribeConsumer;
import com.taltevik.jcq.common.Pair;
import com.taltevik.jcq.common.filter.FilterExpression;
import com.taltevik.jcq.common.queue.QueueRouteInfo;
import com.taltevik.jcq.common.service.ServiceState;
import com.taltevik.jcq.common.thread.ThreadFactoryImpl;
import com.taltevik.jcq.common.trace.TracePoint;
import com.taltevik.jcq.common.utils.StringUtils;
import com.taltevik.jcq.communication.core.ChannelWrapper;
import com.taltevik.jcq.protocol.Message;
import com.taltevik.jcq.protocol.client.SubscribeTopicRequest;
import com.taltevik.jcq.protocol.client.SubscribeTopicResponse;
import com.taltevik.jcq.protocol.client.UnsubscribeTopicRequest;
import com.taltevik.jcq.protocol.client.UnsubscribeTopicResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * state, queueSelector, remotingApiWrapper, logger, consumerId, consumerGroupId and consumerConfig
 * are not declared here and come from DefaultConsumerImpl. subscribeTopic, unsubscribeTopic,
 * checkConnectionToBroker and applyQueueRebalancedResult are synchronized on this instance, so
 * their reads and writes of the three maps never interleave.
 */
public class DefaultSubscribeConsumerImpl extends DefaultConsumerImpl implements SubscribeConsumer {
    /**
     * subscribed topic and their filter expression. A filter may be null. Subscribe, unsubscribe,
     * the connection check and the rebalance thread use it while holding this consumer's lock.
     */
    private Map<String, FilterExpression> subscribedTopics = new HashMap<>();

    /**
     * consume message service
     */
    private ConsumeService consumeService;

    /**
     * use a single thread to check connections to all brokers
     */
    private ScheduledExecutorService connectionCheckScheduledExecutor;

    /**
     * connection to broker for each subscribed topic
     */
    private ConcurrentMap<String, ConcurrentMap<String, ChannelWrapper>> subscribedTopicBrokerMap
            = new ConcurrentHashMap<>();

    /**
     * subscribed queues to broker for each subscribed topic
     * queues belongs to same topic may be subscribed to different brokers
     */
    private ConcurrentMap<String, Set<QueueRouteInfo>> topicSubscribedQueuesMap
            = new ConcurrentHashMap<>();

    /**
     * wait queue rebalance from QueueSelector and subscribe queue to other broker after rebalancing
     */
    private ExecutorService executorService;

    /**
     * The connection-check executor is created here but nothing is scheduled on it until
     * doBeforeStart. executorService stays null until doBeforeStart assigns it.
     */
    public DefaultSubscribeConsumerImpl(String accessKey, String secretKey, String consumerId, ConsumerConfig consumerConfig)
            throws ClientException {
        super(accessKey, secretKey, consumerId, consumerConfig);
        consumeService = new ConsumeServiceImpl(this);
        connectionCheckScheduledExecutor = new ScheduledThreadPoolExecutor(1, new ThreadFactoryImpl("ConnectionCheckScheduleThread_"));
    }

    /**
     * In CREATE the topic is only recorded, and the broker request is sent later by doBeforeStart.
     * In RUNNING it is sent at once, resolving all of the topic's queues from queueSelector.
     */
    @Override
    public synchronized void subscribeTopic(String topic, MessageListener messageListener, FilterExpression filterExpression)
            throws ClientException {
        if (state != ServiceState.CREATE && state != ServiceState.RUNNING) {
            throw new ClientException(String.format("consumer is in state[%s], not allowing subscribeTopic operation."
                    , state.name()), ClientExceptionCode.OPERATION_NOT_SUPPORTED_BY_CURRENT_CLIENT_STATE.getCode());
        }
        if (StringUtils.isEmpty(topic)) {
            throw new ClientException("topic is empty", ClientExceptionCode.INVALID_PARAMETER.getCode());
        }
        if (messageListener == null) {
            throw new ClientException("messageListener is null", ClientExceptionCode.INVALID_PARAMETER.getCode());
        }
        // A repeated topic is ignored without error, so the first listener and filter stay in
        // force. To change them, unsubscribe first.
        if (subscribedTopics.containsKey(topic)) {
            return;
        }
        // The topic is recorded before any broker call. If privateSubscribeTopic throws in
        // RUNNING, the topic stays recorded with no saved channel, and the connection checker
        // retries it on a later run.
        subscribedTopics.put(topic, filterExpression);
        consumeService.registerTopic(topic, messageListener);
        if (state == ServiceState.CREATE) {
            return;
        } else {
            // In RUNNING, privateSubscribeTopic logs and returns when the topic has no queues or a
            // broker rejects the request. So this call can return normally even though nothing was
            // subscribed.
            privateSubscribeTopic(topic, filterExpression, null, null);
        }
    }

    @Override
    public synchronized void unsubscribeTopic(String topic) throws ClientException {
        if (state != ServiceState.CREATE && state != ServiceState.RUNNING) {
            throw new ClientException(String.format("consumer is in state[%s], not allowing unsubscribeTopic operation."
                    , state.name()), ClientExceptionCode.OPERATION_NOT_SUPPORTED_BY_CURRENT_CLIENT_STATE.getCode());
        }
        if (StringUtils.isEmpty(topic)) {
            throw new ClientException("topic is empty", ClientExceptionCode.INVALID_PARAMETER.getCode());
        }
        // Brokers are contacted only when RUNNING; in CREATE no subscription was sent. If the
        // broker call throws, the topic stays registered locally. The lock keeps the connection
        // check from re-subscribing the topic between the broker call and its removal here.
        if (state == ServiceState.RUNNING) {
            privateUnsubscribeTopic(topic, null, null);
        }
        // The local removals run only after the broker call returned. The topic's entries in
        // subscribedTopicBrokerMap and topicSubscribedQueuesMap are not removed here;
        // privateUnsubscribeTopic only trims them per broker group.
        subscribedTopics.remove(topic);
        queueSelector.removeTopic(topic);
        consumeService.unregisterTopic(topic);
    }

    /**
     * This method is not synchronized and takes no lock, so it can run at the same time as
     * subscribe and unsubscribe calls. Nothing is acknowledged here; each topic's batch is passed
     * on with the original ackIndex and brokerGroupId.
     */
    @Override
    public void receiveMessages(List<Message> messages, long ackIndex, String brokerGroupId) {
        if (messages == null || messages.isEmpty()) {
            logger.warn("messages is empty");
            return;
        }

        // 1st, decompress message
        try {
            tryDecompressMessages(messages);
        } catch (ClientException e) {
            logger.warn("got exception:{} when decompressing messages of ackIndex:{}", e, ackIndex);
            // A decompression failure drops the whole batch, and no topic receives any of its
            // messages.
            return;
        }

        if (isMessageTraceOn()) {
            List<TracePoint> tracePoints = getTracePoints(messages);
            // The address is looked up by brokerGroupId, so an unknown group passes null to the
            // trace call.
            completeAndAppendBeforeConsumeTracePoints(tracePoints, queueSelector.getBrokerGroupAddressMap().get(brokerGroupId),
                    null, ackIndex);
        }

        // 2nd, classify messages by topic
        Map<String, List<Message>> topicMessagesMap = new HashMap<>();
        // For example, [A1, B1, A2] becomes {A: [A1, A2], B: [B1]}, and each topic keeps the
        // arrival order of its messages. The order in which topics are submitted follows HashMap
        // iteration and is not fixed.
        for (Message message : messages) {
            List<Message> msgs = topicMessagesMap.get(message.getTopic());
            if (msgs == null) {
                msgs = new ArrayList<>();
                topicMessagesMap.put(message.getTopic(), msgs);
            }
            msgs.add(message);
        }

        // 3rd, submit messages to consume service
        for (Map.Entry<String, List<Message>> entry : topicMessagesMap.entrySet()) {
            consumeService.submitMessages(entry.getKey(), entry.getValue(), ackIndex, brokerGroupId);
        }
    }

    @Override
    protected void doBeforeStart() throws ClientException {
        // The parent's start steps run first; the subscriptions below then use queueSelector and
        // remotingApiWrapper.
        super.doBeforeStart();

        // subscribe topics
        try {
            // While state is still CREATE, privateSubscribeTopic throws if a topic has no queues
            // or a broker rejects it. The first such failure stops this loop.
            for (Map.Entry<String, FilterExpression> entry : subscribedTopics.entrySet()) {
                privateSubscribeTopic(entry.getKey(), entry.getValue(), null, null);
            }
        } catch (ClientException e) {
            // subscribe failed, unsubscribe successful topic's subscribe
            logger.error("consumer:{} got exception:{} during subscribe topic", consumerId, e);
            // Only topics that already have an entry in subscribedTopicBrokerMap are unsubscribed,
            // covering the topics handled before the failure and the one that failed part-way.
            // Errors during this rollback are logged so that the remaining topics are still tried.
            // The original exception is then rethrown, so the checker, the rebalance thread and
            // the consume service are never started.
            for (String topic : subscribedTopics.keySet()) {
                if (subscribedTopicBrokerMap.containsKey(topic)) {
                    try {
                        privateUnsubscribeTopic(topic, null, null);
                    } catch (ClientException e1) {
                        logger.error("consumer:{} got exception:{} during unsubscribe topic:{}",
                                consumerId, e1, topic);
                    }
                }
            }
            throw e;
        }

        // start schedule thread to check connection (brokerAddr -> channel) is normal
        connectionCheckScheduledExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    checkConnectionToBroker();
                } catch (Exception e) {
                    logger.error("consumer:{} got exception:{} when check connection to broker", consumerId, e);
                }
            }
        }, 5, 1, TimeUnit.SECONDS);

        // single thread applying queue rebalance results
        executorService = new ThreadPoolExecutor(1, 1,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingDeque<Runnable>(),
                new ThreadFactoryImpl(getClass().getSimpleName() + "Thread_"));
        // The listener only queues the work. The caller of queueRebalanced is therefore not held
        // up by broker calls or by waiting for this consumer's lock. With one thread and an
        // unbounded queue, results are applied one at a time in the order they arrived.
        queueSelector.registerQueueRebalanceListener(new QueueRebalanceListener() {
            @Override
            public void queueRebalanced(final Map<String, List<QueueRouteInfo>> topicQueuesMap) {
                executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        applyQueueRebalancedResult(topicQueuesMap);
                    }
                });
            }
        });

        // The consume service starts last, only after every recorded topic was subscribed and both
        // background tasks were set up.
        consumeService.start();
    }

    @Override
    protected void doBeforeShutdown() throws ClientException {
        // The keys are copied first because unsubscribeTopic removes entries from
        // subscribedTopics. Looping over the live key set would throw
        // ConcurrentModificationException.
        List<String> topics = new ArrayList<>(subscribedTopics.keySet());
        try {
            for (String topic : topics) {
                unsubscribeTopic(topic);
            }
        } finally {
            // Topics are removed before the checker thread stops. The checker walks
            // subscribedTopics, so it has nothing left to re-subscribe. If a broker call throws,
            // the threads are still stopped and the exception then goes on to the caller.
            consumeService.shutdown();

            connectionCheckScheduledExecutor.shutdown();

            executorService.shutdown();
        }

        // This runs only when every unsubscribe succeeded. If one throws, the finally block still
        // stops the threads, but the exception skips this call.
        super.doBeforeShutdown();
    }

    /**
     * The live map is returned, not a copy, so callers see later changes and any change they make
     * affects the checker.
     */
    public ConcurrentMap<String, ConcurrentMap<String, ChannelWrapper>> getSubscribedTopicBrokerMap() {
        return subscribedTopicBrokerMap;
    }

    /**
     * With a broker pair and a non-empty queue list, only that group and address is subscribed, as
     * the checker and rebalance thread use it. Otherwise all of the topic's queues come from
     * queueSelector and are grouped by group and address. For example, q0 and q1 on (g1, A) and q2
     * on (g2, B) produce one request to A with queue ids [0, 1] and one to B with [2].
     */
    private void privateSubscribeTopic(String topic, FilterExpression filterExpression,
                                       Pair<String, String> brokerPair, List<QueueRouteInfo> queues)
            throws ClientException {
        Map<Pair<String, String>, List<QueueRouteInfo>> brokerGroupQueuesMap = new HashMap<>();
        if (brokerPair == null || queues == null || queues.isEmpty()) {
            List<QueueRouteInfo> queueRouteInfos = queueSelector.getQueuesByTopic(topic);
            if (queueRouteInfos == null || queueRouteInfos.isEmpty()) {
                logger.error("no queues for topic:{}", topic);
                // A topic without queues is an error only in CREATE. In RUNNING it is logged and
                // skipped, leaving later runs of the connection checker to retry.
                if (state == ServiceState.CREATE) {
                    throw new ClientException(String.format("subscribe topic failed, cannot find queue for topic:%s",
                            topic), ClientExceptionCode.NOT_FOUND_QUEUE.getCode());
                } else {
                    return;
                }
            }
            brokerGroupQueuesMap = getBrokerAddressQueuesMap(queueRouteInfos);
        } else {
            brokerGroupQueuesMap.put(brokerPair, queues);
        }

        // One request object is reused, and only its queue ids are replaced for each broker
        // address.
        SubscribeTopicRequest subscribeTopicRequest = new SubscribeTopicRequest();
        subscribeTopicRequest.setTopic(topic);
        subscribeTopicRequest.setConsumerGroupId(consumerGroupId);
        subscribeTopicRequest.setConsumerId(consumerId);
        subscribeTopicRequest.setConsumeFromWhere(consumerConfig.getDefaultConsumePosition());
        subscribeTopicRequest.setMaxPushNums(consumerConfig.getRecommendedBatchSizePerPush());
        subscribeTopicRequest.setFilterExpression(filterExpression);
        for (Map.Entry<Pair<String, String>, List<QueueRouteInfo>> entry : brokerGroupQueuesMap.entrySet()) {
            String brokerGroup = entry.getKey().getObject1();
            String brokerAddr = entry.getKey().getObject2();
            List<Integer> queueIds = new ArrayList<>();
            for (QueueRouteInfo queueRouteInfo : entry.getValue()) {
                queueIds.add(queueRouteInfo.getQueueId());
            }
            subscribeTopicRequest.setQueueIds(queueIds);
            SubscribeTopicResponse subscribeTopicResponse = remotingApiWrapper.sync(this, brokerAddr,
                    subscribeTopicRequest, SubscribeTopicResponse.class);
            if (subscribeTopicResponse.success()) {
                ConcurrentMap<String, ChannelWrapper> subscribedBrokers = subscribedTopicBrokerMap.get(topic);
                if (subscribedBrokers == null) {
                    subscribedBrokers = new ConcurrentHashMap<>();
                    subscribedTopicBrokerMap.put(topic, subscribedBrokers);
                }

                // The stored channel is whatever remotingApiWrapper holds for the address right
                // after success. The checker compares against it to detect a reconnect. If the
                // group or channel is null, nothing is saved, but the queues are still recorded
                // below.
                ChannelWrapper currentCW = remotingApiWrapper.getChannelWrapperByAddress(brokerAddr);
                if (brokerGroup == null || currentCW == null) {
                    logger.warn("Unexpected brokerGroup:{}, currentCW:{}", brokerGroup, currentCW);
                } else {
                    subscribedBrokers.put(brokerGroup, currentCW);
                }

                Set<QueueRouteInfo> subscribedQueues = topicSubscribedQueuesMap.get(topic);
                if (subscribedQueues == null) {
                    subscribedQueues = new CopyOnWriteArraySet<>();
                    topicSubscribedQueuesMap.put(topic, subscribedQueues);
                }
                // The queue set is a CopyOnWriteArraySet. Adding a queue already present, as
                // compared with equals, leaves it unchanged, and readers can iterate while another
                // thread removes entries.
                subscribedQueues.addAll(entry.getValue());

                logger.info("consumer:{} subscribe topic:{} from broker:{} queues:{} got response:{}",
                        consumerId, topic, brokerAddr, queueIds, subscribeTopicResponse);
            } else {
                logger.error("consumer:{} subscribe topic:{} from broker:{} queues:{} got response:{}",
                        consumerId, topic, brokerAddr, queueIds, subscribeTopicResponse);
                // In CREATE a rejected broker aborts the loop. Brokers handled earlier in the map
                // stay subscribed, and doBeforeStart's rollback unsubscribes them. In RUNNING the
                // rejection is only logged and the loop goes on.
                if (state == ServiceState.CREATE) {
                    throw new ClientException(
                            String.format("subscribe topic:%s from broker:%s failed, response:%s",
                                    topic, brokerAddr, subscribeTopicResponse),
                            ClientExceptionCode.NOT_FOUND_QUEUE.getCode());
                }
            }
        }
    }

    /**
     * Queues are chosen the same way as in privateSubscribeTopic. The bookkeeping changes only
     * after a successful response; a rejected one is logged and leaves the saved channel and queue
     * set as they were.
     */
    private void privateUnsubscribeTopic(String topic, Pair<String, String> brokerPair, List<QueueRouteInfo> queues)
            throws ClientException {
        Map<Pair<String, String>, List<QueueRouteInfo>> brokerGroupQueuesMap = new HashMap<>();
        if (brokerPair == null || queues == null || queues.isEmpty()) {
            List<QueueRouteInfo> queueRouteInfos = queueSelector.getQueuesByTopic(topic);
            if (queueRouteInfos == null || queueRouteInfos.isEmpty()) {
                logger.error("no queues for topic:{}", topic);
                if (state == ServiceState.CREATE) {
                    throw new ClientException(String.format("subscribe topic failed, cannot find queue for topic:%s",
                            topic), ClientExceptionCode.NOT_FOUND_QUEUE.getCode());
                } else {
                    return;
                }
            }
            brokerGroupQueuesMap = getBrokerAddressQueuesMap(queueRouteInfos);
        } else {
            brokerGroupQueuesMap.put(brokerPair, queues);
        }

        UnsubscribeTopicRequest unsubscribeTopicRequest = new UnsubscribeTopicRequest();
        unsubscribeTopicRequest.setTopic(topic);
        unsubscribeTopicRequest.setConsumerGroupId(consumerGroupId);
        unsubscribeTopicRequest.setConsumerId(consumerId);

        // Both lookups happen once before the loop. For a topic that was never subscribed they are
        // null, and only the broker requests are sent.
        ConcurrentMap<String, ChannelWrapper> subscribedBrokers = subscribedTopicBrokerMap.get(topic);
        Set<QueueRouteInfo> subscribedQueues = topicSubscribedQueuesMap.get(topic);

        for (Map.Entry<Pair<String, String>, List<QueueRouteInfo>> entry : brokerGroupQueuesMap.entrySet()) {
            String brokerGroup = entry.getKey().getObject1();
            String brokerAddr = entry.getKey().getObject2();
            List<Integer> queueIds = new ArrayList<>();
            for (QueueRouteInfo queueRouteInfo : entry.getValue()) {
                queueIds.add(queueRouteInfo.getQueueId());
            }
            unsubscribeTopicRequest.setQueueIds(queueIds);
            UnsubscribeTopicResponse unsubscribeTopicResponse = remotingApiWrapper.sync(this, brokerAddr,
                    unsubscribeTopicRequest, UnsubscribeTopicResponse.class);
            if (unsubscribeTopicResponse.success()) {
                logger.info("consumer:{}, unsubscribe topic:{} from broker:{} queues:{} got response:{}",
                        consumerId, topic, brokerAddr, queueIds, unsubscribeTopicResponse);
                boolean removeBroker = true;

                // The group's channel is dropped only when no remaining recorded queue of this
                // topic has the same address. For example, with {q0@A, q1@A, q2@B} recorded,
                // unsubscribing q0 from (g1, A) keeps g1's channel because q1 is still on A.
                // Removing q1 as well then drops it.
                if (subscribedQueues != null) {
                    subscribedQueues.removeAll(entry.getValue());
                    for (QueueRouteInfo queueRouteInfo : subscribedQueues) {
                        if (queueRouteInfo.getAddress().equals(brokerAddr)) {
                            removeBroker = false;
                            break;
                        }
                    }
                }

                if (subscribedBrokers != null && removeBroker && brokerGroup != null) {
                    subscribedBrokers.remove(brokerGroup);
                }
            } else {
                logger.warn("consumer:{} unsubscribe topic:{} from broker:{} queues:{} got response:{}",
                        consumerId, topic, brokerAddr, queueIds, unsubscribeTopicResponse);
            }
        }
    }

    /**
     * For each topic, the queues from queueSelector are grouped by broker group and address, and
     * each pair is checked against the channel saved for its group. A ClientException from one
     * topic is logged, and the rest of that topic's groups wait for the next run, but the other
     * topics are still checked.
     */
    private synchronized void checkConnectionToBroker() {
        for (Map.Entry<String, FilterExpression> entry : subscribedTopics.entrySet()) {
            String topic = entry.getKey();
            FilterExpression filterExpression = entry.getValue();
            try {
                List<QueueRouteInfo> queueRouteInfos = queueSelector.getQueuesByTopic(topic);
                // Only the saved channels are cleared. The recorded queue set for the topic is
                // kept.
                if (queueRouteInfos == null || queueRouteInfos.isEmpty()) {
                    // no route for the topic any more, forget its broker connections
                    subscribedTopicBrokerMap.remove(topic);
                    continue;
                }

                Map<Pair<String, String>, List<QueueRouteInfo>> brokerGroupQueuesMap = getBrokerAddressQueuesMap(queueRouteInfos);
                ConcurrentMap<String, ChannelWrapper> subscribedBrokers = subscribedTopicBrokerMap.get(topic);
                if (subscribedBrokers == null) {
                    subscribedBrokers = new ConcurrentHashMap<>();
                    subscribedTopicBrokerMap.put(topic, subscribedBrokers);
                }

                for (Map.Entry<Pair<String, String>, List<QueueRouteInfo>> mapEntry : brokerGroupQueuesMap.entrySet()) {
                    String brokerGroup = mapEntry.getKey().getObject1();
                    String brokerAddress = mapEntry.getKey().getObject2();

                    if (StringUtils.isEmpty(brokerGroup) || StringUtils.isEmpty(brokerAddress)) {
                        // A null group has no entry, and the map takes no null key.
                        if (brokerGroup != null) {
                            subscribedBrokers.remove(brokerGroup);
                        }
                        continue;
                    }

                    List<QueueRouteInfo> queues = mapEntry.getValue();
                    ChannelWrapper currentCW = remotingApiWrapper.getChannelWrapperByAddress(brokerAddress);
                    ChannelWrapper lastSavedCW = subscribedBrokers.get(brokerGroup);
                    // A group with no saved channel, either never saved or removed after a
                    // failure, is re-subscribed at its current address. So is a group whose
                    // current channel is not equal to the saved one, which covers a reconnect that
                    // replaced the channel.
                    if (lastSavedCW == null || !lastSavedCW.equals(currentCW)) {
                        // channel changed or never saved, subscribe again
                        logger.info("connect to broker:{} is abnormal, currentCW:{}, lastSavedCW:{}",
                                brokerAddress, currentCW, lastSavedCW);
                        subscribedBrokers.remove(brokerGroup);
                        privateSubscribeTopic(topic, filterExpression, mapEntry.getKey(), queues);
                        continue;
                    }

                    // The saved channel is removed before failing over. If there is no alternative
                    // address, or that subscribe does not save a channel, the group has no entry
                    // on the next run and is re-subscribed at its original address.
                    if (!remotingApiWrapper.isConnectionActive(brokerAddress)) {
                        subscribedBrokers.remove(brokerGroup);
                        String alternativeAddress = queueSelector.getAlternativeAddress(brokerAddress);
                        logger.info("connect to broker:{} is not active anymore, got alternative address:{}", brokerAddress,
                                alternativeAddress);
                        if (alternativeAddress != null) {
                            privateSubscribeTopic(topic, filterExpression, new Pair<>(brokerGroup, alternativeAddress), queues);
                        }
                    }
                }
            } catch (ClientException e) {
                logger.warn("consumer:{} got exception:{} when check connection for topic:{}",
                        consumerId, e, topic);
            }
        }
    }

    /**
     * Each queue is grouped under the pair of its broker group and address, keeping input order
     * within each list. An empty input gives an empty map.
     */
    private Map<Pair<String, String>, List<QueueRouteInfo>> getBrokerAddressQueuesMap(List<QueueRouteInfo> queueRouteInfos) {
        Map<Pair<String, String>, List<QueueRouteInfo>> brokerGroupQueuesMap = new HashMap<>();
        for (QueueRouteInfo queueRouteInfo : queueRouteInfos) {
            Pair<String, String> key = new Pair<>(queueRouteInfo.getBrokerGroup(), queueRouteInfo.getAddress());
            List<QueueRouteInfo> queues = brokerGroupQueuesMap.get(key);
            if (queues == null) {
                queues = new ArrayList<>();
                brokerGroupQueuesMap.put(key, queues);
            }
            queues.add(queueRouteInfo);
        }
        return brokerGroupQueuesMap;
    }

    /**
     * The first pass subscribes each assigned queue not yet recorded for its topic, and the second
     * unsubscribes each recorded queue no longer assigned. For example, recorded {q0, q1} and
     * assigned {q1, q2} subscribe q2 and then unsubscribe q0. Because the new queues are recorded
     * before the second pass compares against the assigned list, they are kept. Queues are
     * compared with equals.
     */
    private synchronized void applyQueueRebalancedResult(Map<String, List<QueueRouteInfo>> topicQueuesMap) {
        // subscribe topic to new queue
        for (Map.Entry<String, List<QueueRouteInfo>> entry : topicQueuesMap.entrySet()) {
            String topic = entry.getKey();
            List<QueueRouteInfo> queueRouteInfos = entry.getValue();
            List<QueueRouteInfo> queuesNeedSubscribe = new ArrayList<>();
            if (topicSubscribedQueuesMap.get(topic) == null) {
                queuesNeedSubscribe.addAll(queueRouteInfos);
            } else {
                queuesNeedSubscribe.addAll(queueRouteInfos);
                queuesNeedSubscribe.removeAll(topicSubscribedQueuesMap.get(topic));
            }
            if (!queuesNeedSubscribe.isEmpty()) {
                Map<Pair<String, String>, List<QueueRouteInfo>> brokerGroupQueuesMap =
                        getBrokerAddressQueuesMap(queuesNeedSubscribe);
                for (Map.Entry<Pair<String, String>, List<QueueRouteInfo>> e : brokerGroupQueuesMap.entrySet()) {
                    try {
                        // Each broker group is tried separately. One group's failure is logged and
                        // does not stop the remaining groups or topics.
                        privateSubscribeTopic(topic, subscribedTopics.get(topic), e.getKey(), e.getValue());
                    } catch (ClientException exception) {
                        logger.warn("consumer:{} got exception:{} when subscribe topic:{} from broker:{} queues:{}",
                                consumerId, exception, topic, e.getKey(), e.getValue());
                    }
                }
            }
        }

        // unsubscribe topic to queue not existed anymore
        for (Map.Entry<String, Set<QueueRouteInfo>> entry : topicSubscribedQueuesMap.entrySet()) {
            String topic = entry.getKey();
            Set<QueueRouteInfo> queueRouteInfos = entry.getValue();
            List<QueueRouteInfo> queuesNeedUnSubscribe = new ArrayList<>();
            // A topic missing from the rebalance result has all of its recorded queues
            // unsubscribed.
            if (topicQueuesMap.get(topic) == null) {
                queuesNeedUnSubscribe.addAll(queueRouteInfos);
            } else {
                queuesNeedUnSubscribe.addAll(queueRouteInfos);
                queuesNeedUnSubscribe.removeAll(topicQueuesMap.get(topic));
            }
            if (!queuesNeedUnSubscribe.isEmpty()) {
                Map<Pair<String, String>, List<QueueRouteInfo>> brokerGroupQueuesMap =
                        getBrokerAddressQueuesMap(queuesNeedUnSubscribe);
                for (Map.Entry<Pair<String, String>, List<QueueRouteInfo>> e : brokerGroupQueuesMap.entrySet()) {
                    try {
                        privateUnsubscribeTopic(topic, e.getKey(), e.getValue());
                    } catch (ClientException exception) {
                        logger.warn("consumer:{} got exception:{} when unsubscribe topic:{} from broker:{} queues:{}",
                                consumerId, exception, topic, e.getKey(), e.getValue());
                    }
                }
            }
        }
    }
}
