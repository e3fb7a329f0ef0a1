/*
 * Keeps a client's cached routing view of its topics, fetched from the meta server, and answers
 * queue and broker-address lookups from it. A single-thread scheduled task created by start
 * refreshes the cache every refreshRouteInterval seconds. Trace producers reload the trace route;
 * other clients re-query every tracked topic and then hand the rebalance listener each topic's
 * assigned queues. Lookups that find no cached queues for a topic add it to the tracked set and
 * query it at once. Each response is turned into sorted QueueRouteInfo lists per topic, broker
 * group and address maps in both directions, topic types and route properties. shutdown uses the
 * executor made in start, so start must run first.
 */
package com.taltevik.jcq.client.common;

import com.taltevik.jcq.client.Exception.ClientException;
import com.taltevik.jcq.client.Exception.ClientExceptionCode;
import com.taltevik.jcq.client.common.impl.ClientRebalanceAverageStrategy;
import com.taltevik.jcq.client.common.impl.RoundRobinQueueSelectStrategy;
import com.taltevik.jcq.client.consumer.Consumer;
import com.taltevik.jcq.common.client.ClientInstanceType;
import com.taltevik.jcq.common.queue.Queue;
import com.taltevik.jcq.common.queue.QueueRouteInfo;
import com.taltevik.jcq.common.thread.ThreadFactoryImpl;
import com.taltevik.jcq.common.topic.TopicRouteInfoV2;
import com.taltevik.jcq.common.topic.TopicType;
import com.taltevik.jcq.common.utils.StringUtils;
import com.taltevik.jcq.protocol.ResponseCode;
import com.taltevik.jcq.protocol.client.GetTopicRouteInfoRequestV2;
import com.taltevik.jcq.protocol.client.GetTopicRouteInfoResponseV2;
import com.taltevik.jcq.protocol.client.GetTraceTopicRouteInfoRequest;
import com.taltevik.jcq.protocol.client.GetTraceTopicRouteInfoResponse;
import com.taltevik.jcq.protocol.client.UnregisterClientRequest;
import com.taltevik.jcq.protocol.client.UnregisterClientResponse;

import io.netty.util.internal.ConcurrentSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueSelector {
    private static final Logger logger = LoggerFactory.getLogger(QueueSelector.class);
    /**
     * Shared wrapper through which every synchronous request here goes to the meta server address
     * from the client config.
     */
    protected final RemotingApiWrapper remotingApiWrapper = RemotingApiWrapper.getInstance();

    // topic -> queue list
    private ConcurrentMap<String, List<QueueRouteInfo>> topicQueuesMap = new ConcurrentHashMap<String, List<QueueRouteInfo>>();
    /**
     * Topic to the client ids the server reported for it, sorted in registerClientInfo; passed
     * with the queue list to the rebalance strategy, and may be absent for a topic, in which case
     * the strategy receives null.
     */
    private ConcurrentMap<String, List<String>> topicClientsMap = new ConcurrentHashMap<String, List<String>>();
    // topic -> Topic Type
    private ConcurrentMap<String, TopicType> topicTypeMap = new ConcurrentHashMap<String, TopicType>();
    // broker group -> broker addresses
    private ConcurrentMap<String, String> brokerGroupAddressMap = new ConcurrentHashMap<String, String>();
    /**
     * Reverse of brokerGroupAddressMap, external address to broker group id; both are filled
     * together for every broker in a route response and read by the alternative-address lookups.
     */
    private ConcurrentMap<String, String> addressBrokerGroupMap = new ConcurrentHashMap<String, String>();
    /**
     * Topics sent in each route query; grows when a lookup calls refreshRoute with a topic and
     * shrinks only through removeTopic.
     */
    private ConcurrentSet<String> topics = new ConcurrentSet<String>();


    /**
     * Decides which of a topic's queues belong to this client, given the sorted queue list and
     * client list.
     */
    private ClientRebalanceStrategy clientRebalanceStrategy = new ClientRebalanceAverageStrategy();
    /**
     * Picks one queue from the subset the rebalance strategy assigned.
     */
    private QueueSelectStrategy queueSelectStrategy = new RoundRobinQueueSelectStrategy();

    private ClientInstance clientInstance;
    private ScheduledExecutorService scheduledExecutorService;

    /**
     * Optional; notified only after timed refreshes of non-trace clients, not after refreshes
     * triggered by lookups.
     */
    private QueueRebalanceListener queueRebalanceListener;

    // properties returned with the route query response
    private ConcurrentMap<String, String> queueSelectorRouteProperties = new ConcurrentHashMap<String, String>();


    // Trace related.
    private String tenantId = "";
    /**
     * Empty until the first trace route load, then set to the first topic key met and never
     * changed after that.
     */
    private String traceTopic = "";
    /**
     * Keyed by queue id; each trace refresh puts entries but none are removed here, so ids from
     * earlier responses stay.
     */
    private ConcurrentMap<Integer, QueueRouteInfo> traceQueueRoutes = new ConcurrentHashMap<Integer, QueueRouteInfo>();

    /**
     * Only stores the instance; nothing is fetched until start runs or a lookup needs a route.
     */
    public QueueSelector(ClientInstance clientInstance) {
        this.clientInstance = clientInstance;
    }

    public void start() {
        this.scheduledExecutorService = new ScheduledThreadPoolExecutor(1, new ThreadFactoryImpl(this.getClass().getSimpleName() + "ScheduleThread_"));
        // Fixed delay means the next run starts one interval after the previous one ends, so a
        // slow request or the back-off sleep in refreshRoute pushes later runs back; the first run
        // waits one full interval.
        scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // Catching here keeps the periodic task alive, because an exception escaping a
                // scheduleWithFixedDelay task cancels all its later runs.
                try {
                    if (clientInstance.isTraceProducer()) {
                        refreshTraceTopicRoute();
                    } else {
                        // A null topic refreshes the already tracked topics without adding one.
                        refreshRoute(null);
                        // callback after assigned queue is recalculated
                        if (queueRebalanceListener != null) {
                            // Computed after the refresh so the listener sees assignments from the
                            // new queue and client lists.
                            Map<String, List<QueueRouteInfo>> topicAssignedQueuesMap = getTopicAssignedQueuesMap();
                            queueRebalanceListener.queueRebalanced(topicAssignedQueuesMap);
                        }
                    }
                } catch (Exception e) {
                    logger.warn("client:{} got exception:{} when refresh route", clientInstance.getInstanceId(), e);
                }
            }
        }, clientInstance.getClientConfig().getRefreshRouteInterval(), clientInstance.getClientConfig().getRefreshRouteInterval(), TimeUnit.SECONDS);
    }

    public void shutdown() {
        // Stops further refreshes without waiting for one already running, then tells the meta
        // server the client is leaving.
        scheduledExecutorService.shutdown();
        // unregister client
        unregisterClient();
    }

    public void registerQueueRebalanceListener(QueueRebalanceListener queueRebalanceListener) {
        // One listener only; a later call replaces the earlier one.
        this.queueRebalanceListener = queueRebalanceListener;
    }

    /**
     * Looks in the cache, queries the server once if the topic has no queues, rebalances the
     * queues among the topic's clients and lets the select strategy pick one. Returns null when
     * this client is assigned nothing, throws NOT_FOUND_QUEUE when the topic still has no queues,
     * and passes on any ClientException from refreshRoute.
     */
    public QueueRouteInfo selectQueueByTopic(String topic) throws ClientException {
        // The entry is read once per check, so a timed refresh that clears the map meanwhile
        // cannot turn a checked list into null.
        List<QueueRouteInfo> queues = topicQueuesMap.get(topic);
        if (queues == null || queues.isEmpty()) {
            // query route info from server for first time
            refreshRoute(topic);
            queues = topicQueuesMap.get(topic);
        }

        if (queues != null && !queues.isEmpty()) {
            List<String> clients = topicClientsMap.get(topic);
            List<QueueRouteInfo> queueRouteInfos = clientRebalanceStrategy.selectQueues(queues, clientInstance.getInstanceId(), clients, null);
            if (queueRouteInfos != null && !queueRouteInfos.isEmpty()) {
                return queueSelectStrategy.selectQueue(topic, queueRouteInfos);
            } else {
                logger.warn("no queue assigned for client:{} topic:{} after rebalance, queues:{}, clients:{}", clientInstance.getInstanceId(), topic, queues, clients);
                return null;
            }
        } else {
            logger.warn("topic not exist:{}", topic);
            throw new ClientException(String.format("topic not exist [%s]", topic), ClientExceptionCode.NOT_FOUND_QUEUE.getCode());
        }
    }

    /**
     * For the trace topic the lookup goes only to traceQueueRoutes and never refreshes; an id not
     * below the map's size gives null, so with three entries queueId 3 returns null without a
     * lookup.
     */
    public QueueRouteInfo getQueue(String topic, int queueId) throws ClientException {
        if (topic.equals(traceTopic)) {
            if (queueId >= traceQueueRoutes.size())
                return null;
            else
                return traceQueueRoutes.get(queueId);
        }

        List<QueueRouteInfo> queues = topicQueuesMap.get(topic);
        if (queues == null || queues.isEmpty()) {
            refreshRoute(topic);
            queues = topicQueuesMap.get(topic);
        }

        if (queues != null && !queues.isEmpty()) {
            // Scans every queue of the topic, not just this client's share, so any known queue id
            // can be resolved.
            for (QueueRouteInfo queueRouteInfo : queues) {
                if (queueRouteInfo.getQueueId() == queueId) {
                    return queueRouteInfo;
                }
            }
            return null;
        } else {
            logger.warn("topic not exist:{}", topic);
            throw new ClientException(String.format("topic not exist [%s]", topic), ClientExceptionCode.NOT_FOUND_QUEUE.getCode());
        }
    }

    /**
     * Returns this client's assigned queues; unlike selectQueueByTopic a topic with no queues
     * gives null instead of an exception, though a failed refreshRoute still throws.
     */
    public List<QueueRouteInfo> getQueuesByTopic(String topic) throws ClientException {
        List<QueueRouteInfo> queues = topicQueuesMap.get(topic);
        if (queues == null || queues.isEmpty()) {
            // query route info from server for first time
            refreshRoute(topic);
            queues = topicQueuesMap.get(topic);
        }

        if (queues != null && !queues.isEmpty()) {
            return clientRebalanceStrategy.selectQueues(queues, clientInstance.getInstanceId(), topicClientsMap.get(topic), null);
        } else {
            logger.warn("topic not exist:{}", topic);
        }

        return null;
    }

    /**
     * Reads only the cache filled by successful route responses; an unknown topic gives null and
     * no request is made.
     */
    public TopicType getTopicType(String topic) {
        if (StringUtils.isEmpty(topic)) {
            return null;
        }

        return topicTypeMap.get(topic);
    }

    /**
     * Maps the address to its broker group, then to the address the latest response gave for that
     * group. If that is missing or equals the given address, routes are refreshed and the map is
     * read again, which can still return the same address or null. Example: address A in group g
     * with map g to A triggers a refresh; if the server now reports g to B, B is returned.
     */
    public String getAlternativeAddress(String address) {
        if (clientInstance.isTraceProducer()) {
            return getTraceBrokerAlternativeAddress(address);
        }

        if (StringUtils.isEmpty(address)) {
            return null;
        }

        String brokerGroupId = addressBrokerGroupMap.get(address);
        if (StringUtils.isEmpty(brokerGroupId)) {
            logger.warn("cannot find broker group with address:{}", address);
            return null;
        }

        String bgAddress = brokerGroupAddressMap.get(brokerGroupId);
        if (StringUtils.isEmpty(bgAddress) || bgAddress.equals(address)) {
            // no alternative address found,fetch route from server
            try {
                // Refresh failures are only logged so the caller still gets whatever the map holds
                // afterwards.
                refreshRoute(null);
            } catch (ClientException e) {
                logger.warn("client:{} got exception:{} when get route info for topic:{}", clientInstance.getInstanceId(), e, topicQueuesMap.keySet());
            }

            return brokerGroupAddressMap.get(brokerGroupId);
        } else {
            return bgAddress;
        }
    }

    /**
     * Same lookup as getAlternativeAddress, but a miss reloads the trace route instead of the
     * topic routes.
     */
    private String getTraceBrokerAlternativeAddress(String address) {
        if (StringUtils.isEmpty(address)) {
            return null;
        }

        String brokerGroupId = addressBrokerGroupMap.get(address);
        if (StringUtils.isEmpty(brokerGroupId)) {
            logger.warn("cannot find broker group with address:{}",address);
            return null;
        }

        String bgAddress = brokerGroupAddressMap.get(brokerGroupId);
        if (StringUtils.isEmpty(bgAddress) || bgAddress.equals(address)) {
            // alternative address not found, fetch route from the remoting server.
            try {
                refreshTraceTopicRoute();
            } catch (ClientException e) {
                logger.warn("client: {} got exception: {} when refresh trace route for alternative trace broker address for: {}.", clientInstance.getInstanceId(), e, address);
            }
            return brokerGroupAddressMap.get(brokerGroupId);
        } else {
            return bgAddress;
        }
    }

    /**
     * Returns the live map, so callers see later refreshes and any change they make affects the
     * lookups here.
     */
    public ConcurrentMap<String, String> getBrokerGroupAddressMap() {
        return brokerGroupAddressMap;
    }

    /**
     * Only stops the topic being requested; its cached queues and clients go away at the next
     * successful refresh, since replaceAll drops keys the response no longer holds.
     */
    public void removeTopic(String topic) {
        if (topics == null || StringUtils.isEmpty(topic)) {
            return;
        }

        topics.remove(topic);
    }

    /**
     * Adds a non-empty topic to the tracked set and queries routes for all tracked topics at once,
     * so a lookup for one topic also updates every other. On success the caches are replaced; on
     * failure it throws NOT_FOUND_QUEUE, clearing queue and client caches only for the not-found
     * codes.
     */
    private void refreshRoute(String topic) throws ClientException {
        if (!StringUtils.isEmpty(topic)) {
            // put topic into existing topic list
            topics.add(topic);
        }

        // With nothing to track the queue and client caches are emptied and no request is sent;
        // topic types, properties and broker maps are kept.
        if (topics.isEmpty()) {
            logger.info("topics is empty for client:{}", clientInstance.getInstanceId());
            topicQueuesMap.clear();
            topicClientsMap.clear();
            return;
        }

        GetTopicRouteInfoRequestV2 getTopicRouteInfoRequestV2 = new GetTopicRouteInfoRequestV2();
        // Copies the concurrent set so the request holds a fixed list even if topics are added or
        // removed meanwhile.
        getTopicRouteInfoRequestV2.setTopics(new ArrayList<String>(topics));
        getTopicRouteInfoRequestV2.setClientId(clientInstance.getInstanceId());
        // A Consumer instance is reported as CONSUMER with its group id; any other instance as
        // PRODUCER with no group.
        getTopicRouteInfoRequestV2.setClientInstanceType(clientInstance instanceof Consumer ? ClientInstanceType.CONSUMER : ClientInstanceType.PRODUCER);
        getTopicRouteInfoRequestV2.setConsumerGroupId(clientInstance instanceof Consumer ? ((Consumer) clientInstance).getConsumerGroupId() : null);
        GetTopicRouteInfoResponseV2 getTopicRouteInfoResponseV2 = remotingApiWrapper.sync(
                clientInstance, clientInstance.getClientConfig().getMetaServerAddress(), getTopicRouteInfoRequestV2, GetTopicRouteInfoResponseV2.class);

        List<TopicRouteInfoV2> topicRouteInfoV2s = getTopicRouteInfoResponseV2.getTopicRouteInfos();
        Map<String, List<String>> topicClientMap = getTopicRouteInfoResponseV2.getClientMaps();
        Map<String, TopicType> topicTypeMap = getTopicRouteInfoResponseV2.getTopicTypeMap();
        Map<String, String> routeProperties = getTopicRouteInfoResponseV2.getProperties();
        logger.info("client:{} got topic route info:{} client info:{} topic type:{} for topics:{}", clientInstance.getInstanceId(), topicRouteInfoV2s, topicClientMap, topicTypeMap, topics);

        int retryWaitTime = clientInstance.getClientConfig().getRefreshRouteRetryWaitTime();
        // An empty route list makes the calling thread sleep refreshRouteRetryWaitTime
        // milliseconds before going on, so lookups that retry right away are slowed; this also
        // blocks the scheduler thread or a caller's thread.
        if (topicRouteInfoV2s == null || topicRouteInfoV2s.isEmpty()) {
            // back off when no route info was returned
            try {
                Thread.sleep(retryWaitTime);
            } catch (InterruptedException e) {
                logger.warn("client:{} update topic route from server got exception: {}", clientInstance.getInstanceId(), e);
            }
        }
        // Order on success: types, queues, clients, properties. A successful response with no
        // routes still reaches registerQueueInfo, which then empties topicQueuesMap.
        if (getTopicRouteInfoResponseV2.success()) {
            registerTopicInfo(topicTypeMap);
            registerQueueInfo(topicRouteInfoV2s);
            registerClientInfo(topicClientMap);
            registerRouteProperties(routeProperties);

        } else if (getTopicRouteInfoResponseV2.getResponseCode() == ResponseCode.TOPIC_NOT_EXIST ||
                getTopicRouteInfoResponseV2.getResponseCode() == ResponseCode.USER_NOT_FOUND ||
                getTopicRouteInfoResponseV2.getResponseCode() == ResponseCode.CONSUMER_GROUP_NOT_EXIST) {
            // For these codes the queue and client caches are emptied, so the next lookup of any
            // tracked topic queries the server again.
            registerQueueInfo(null);
            registerClientInfo(null);

            logger.warn(String.format("got response [%s] when querying route information for topics [%s]", getTopicRouteInfoResponseV2, topics));
            throw new ClientException(String.format("topic not exist [%s]", topics), ClientExceptionCode.NOT_FOUND_QUEUE.getCode());
        } else {

            // Any other failure leaves the existing caches as they are and throws the same
            // NOT_FOUND_QUEUE code.
            logger.warn(String.format("got response [%s] when querying route information for topics [%s]", getTopicRouteInfoResponseV2, topics));
            throw new ClientException(String.format("topic not exist [%s]", topics), ClientExceptionCode.NOT_FOUND_QUEUE.getCode());
        }

    }

    /**
     * Loads the trace route as a PRODUCER and fills tenantId, traceTopic, the broker maps and
     * traceQueueRoutes. tenantId is taken before the success check, so a failed response still
     * overwrites it before the exception is thrown.
     */
    private void refreshTraceTopicRoute() throws ClientException {
        GetTraceTopicRouteInfoRequest request = new GetTraceTopicRouteInfoRequest();
        request.setClientId(clientInstance.getInstanceId());
        request.setClientInstanceType(ClientInstanceType.PRODUCER);
        GetTraceTopicRouteInfoResponse response = remotingApiWrapper.sync(
                clientInstance,
                clientInstance.getClientConfig().getMetaServerAddress(),
                request,
                GetTraceTopicRouteInfoResponse.class);

        tenantId = response.getTenantId();

        List<TopicRouteInfoV2> topicRouteInfoV2s = response.getTopicRouteInfos();

        if (!response.success()) {
            logger.error("Got unexpected response {} when querying trace route information.", response);
            throw new ClientException(String.format("got response [%s] when querying trace route information.", response), ClientExceptionCode.NOT_FOUND_QUEUE.getCode());
        }
        if (topicRouteInfoV2s == null) {
            logger.error("Got unexpected response {} when querying trace route information.", response);
            throw new ClientException(String.format("got response [%s] when querying trace route information.", response), ClientExceptionCode.NOT_FOUND_QUEUE.getCode());
        }

        Map<String, List<QueueRouteInfo>> traceTopicQueuesMap = new HashMap<String, List<QueueRouteInfo>>();
        for (TopicRouteInfoV2 topicRouteInfoV2: topicRouteInfoV2s) {
            // Entries without a broker or queues are skipped, so they add nothing to the broker
            // maps.
            if (topicRouteInfoV2 == null || topicRouteInfoV2.getBroker() == null || topicRouteInfoV2.getQueues() == null
                    || topicRouteInfoV2.getQueues().isEmpty()) {
                continue;
            }

            // These are the same broker maps the regular route refresh writes, so trace brokers
            // can be resolved by getAlternativeAddress too.
            brokerGroupAddressMap.put(topicRouteInfoV2.getBroker().getBrokerGroupId(), topicRouteInfoV2.getBroker().getExternalAddress());
            addressBrokerGroupMap.put(topicRouteInfoV2.getBroker().getExternalAddress(), topicRouteInfoV2.getBroker().getBrokerGroupId());

            for (Map.Entry<String, List<Queue>> entry : topicRouteInfoV2.getQueues().entrySet()) {
                String topic = entry.getKey();
                if (traceTopic.isEmpty()) {
                    traceTopic = topic;
                }
                List<Queue> queues = entry.getValue();
                List<QueueRouteInfo> queueRouteInfos = traceTopicQueuesMap.get(topic);
                if (queueRouteInfos == null) {
                    queueRouteInfos = new ArrayList<QueueRouteInfo>();
                    traceTopicQueuesMap.put(topic, queueRouteInfos);
                }

                // One QueueRouteInfo per queue, carrying the broker group and external address of
                // the broker entry that listed it.
                for (Queue queue : queues) {
                    QueueRouteInfo queueRouteInfo = new QueueRouteInfo();
                    queueRouteInfo.setTopic(topic);
                    queueRouteInfo.setBrokerGroup(topicRouteInfoV2.getBroker().getBrokerGroupId());
                    queueRouteInfo.setAddress(topicRouteInfoV2.getBroker().getExternalAddress());
                    queueRouteInfo.setQueueId(queue.getQueueId());
                    queueRouteInfos.add(queueRouteInfo);
                }
            }
        }

        // Every topic's queues go into one map keyed only by queue id, so when two lists hold the
        // same id the one written last wins.
        for (List<QueueRouteInfo> queueRouteInfos : traceTopicQueuesMap.values()) {
            Collections.sort(queueRouteInfos);
            for (QueueRouteInfo queueRouteInfo : queueRouteInfos) {
                traceQueueRoutes.put(queueRouteInfo.getQueueId(), queueRouteInfo);
            }
        }
    }

    /**
     * Loads the trace route on first use; if that fails the empty string is returned and the next
     * call tries again.
     */
    public String getTraceTopic() {
        if (traceTopic.isEmpty()) {
            try {
                refreshTraceTopicRoute();
            } catch (ClientException e) {
                logger.warn("client: {} update topic route from server got exception: {}.", clientInstance.getInstanceId(), e);
            }
        }
        return traceTopic;
    }

    /**
     * Same lazy load as getTraceTopic; a failed load leaves tenantId as before, possibly null or
     * empty.
     */
    public String getTenantId() {
        if (StringUtils.isEmpty(tenantId)) {
            try {
                refreshTraceTopicRoute();
            } catch (ClientException e) {
                logger.warn("client: {} update topic route from server got exception: {}.", clientInstance.getInstanceId(), e);
            }
        }
        return tenantId;
    }

    /**
     * Loads the route only while the map is empty; the returned order comes from the map's
     * iteration, not from the sort done during refresh.
     */
    public List<QueueRouteInfo> getTraceQueueRoutes() {
        if (traceQueueRoutes.isEmpty()) {
            try {
                refreshTraceTopicRoute();
            } catch (ClientException e) {
                logger.warn("client: {} update topic route from server got exception: {}", clientInstance.getInstanceId(), e);
            }
        }
        //将traceQueueRoutes保存为ArrayList结构返回，这样当list在更新的时候，调用者如果正在使用之前老的list，也不会导致并发异常
        return new ArrayList<QueueRouteInfo>(traceQueueRoutes.values());
    }

    /**
     * Merges into the existing properties; keys are never removed, and an empty or null response
     * leaves all old values.
     */
    private void registerRouteProperties(Map<String, String> routeProperties) {
        if (routeProperties == null || routeProperties.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> entry : routeProperties.entrySet()) {
            queueSelectorRouteProperties.put(entry.getKey(), entry.getValue());
        }
    }


    /**
     * Merges like registerRouteProperties, so a topic type stays cached after its topic stops
     * being tracked.
     */
    private void registerTopicInfo(Map<String, TopicType> topicTypeMap) {
        if (topicTypeMap == null || topicTypeMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, TopicType> entry : topicTypeMap.entrySet()) {
            this.topicTypeMap.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Builds complete lists in a temporary map and installs them with replaceAll, so a reader
     * never gets a half-filled list for a topic. Example: brokers g1 and g2 each listing topic t
     * with queues 0 and 1 give t four entries, sorted with QueueRouteInfo's own ordering.
     */
    private void registerQueueInfo(List<TopicRouteInfoV2> topicRouteInfoV2s) {
        if (topicRouteInfoV2s == null || topicRouteInfoV2s.isEmpty()) {
            // Null or empty input drops every topic's queues, which makes the next lookup query
            // the server.
            topicQueuesMap.clear();
            return;
        }

        Map<String, List<QueueRouteInfo>> tmpTopicQueuesMap = new HashMap<String, List<QueueRouteInfo>>();
        for (TopicRouteInfoV2 topicRouteInfoV2 : topicRouteInfoV2s) {
            if (topicRouteInfoV2 == null || topicRouteInfoV2.getBroker() == null || topicRouteInfoV2.getQueues() == null
                    || topicRouteInfoV2.getQueues().isEmpty()) {
                continue;
            }

            brokerGroupAddressMap.put(topicRouteInfoV2.getBroker().getBrokerGroupId(), topicRouteInfoV2.getBroker().getExternalAddress());
            addressBrokerGroupMap.put(topicRouteInfoV2.getBroker().getExternalAddress(), topicRouteInfoV2.getBroker().getBrokerGroupId());

            for (Map.Entry<String, List<Queue>> entry : topicRouteInfoV2.getQueues().entrySet()) {
                String topic = entry.getKey();
                List<Queue> queues = entry.getValue();
                List<QueueRouteInfo> queueRouteInfos = tmpTopicQueuesMap.get(topic);
                if (queueRouteInfos == null) {
                    queueRouteInfos = new ArrayList<QueueRouteInfo>();
                    tmpTopicQueuesMap.put(topic, queueRouteInfos);
                }

                for (Queue queue : queues) {
                    QueueRouteInfo queueRouteInfo = new QueueRouteInfo();
                    queueRouteInfo.setTopic(topic);
                    queueRouteInfo.setBrokerGroup(topicRouteInfoV2.getBroker().getBrokerGroupId());
                    queueRouteInfo.setAddress(topicRouteInfoV2.getBroker().getExternalAddress());
                    queueRouteInfo.setQueueId(queue.getQueueId());
                    queueRouteInfos.add(queueRouteInfo);
                }
            }
        }
        // Sorting makes each topic's list order independent of the order brokers appear in the
        // response.
        for (List<QueueRouteInfo> queueRouteInfos : tmpTopicQueuesMap.values()) {
            Collections.sort(queueRouteInfos);
        }
        replaceAll(tmpTopicQueuesMap, topicQueuesMap);
    }

    /**
     * Sorts the response's own lists in place and installs them; null or empty input clears all
     * client lists.
     */
    private void registerClientInfo(Map<String, List<String>> topicClientsMap) {
        if (topicClientsMap == null || topicClientsMap.isEmpty()) {
            this.topicClientsMap.clear();
            return;
        }

        for (List<String> clients : topicClientsMap.values()) {
            Collections.sort(clients);
        }
        replaceAll(topicClientsMap, this.topicClientsMap);
    }

    public ConcurrentMap<String, String> getQueueSelectorRouteProperties() {
        return queueSelectorRouteProperties;
    }

    /**
     * Runs the rebalance strategy for every cached topic; a topic's value is whatever the strategy
     * returns, possibly null or empty.
     */
    private Map<String, List<QueueRouteInfo>> getTopicAssignedQueuesMap() {
        Map<String, List<QueueRouteInfo>> topicAssignedQueuesMap = new HashMap<String, List<QueueRouteInfo>>();
        for (Map.Entry<String, List<QueueRouteInfo>> entry : topicQueuesMap.entrySet()) {
            String topic = entry.getKey();
            List<QueueRouteInfo> queueRouteInfos = entry.getValue();
            List<String> clients = topicClientsMap.get(topic);
            List<QueueRouteInfo> queues = clientRebalanceStrategy.selectQueues(queueRouteInfos, clientInstance.getInstanceId(), clients, null);
            topicAssignedQueuesMap.put(topic, queues);
        }
        return topicAssignedQueuesMap;
    }

    /**
     * Puts every source entry, then drops dest keys absent from source, leaving dest with exactly
     * the source keys. Example: dest {a, b} and source {b, c} end as {b, c}; a reader between the
     * two loops can briefly see a, b and c.
     */
    private <T> void replaceAll(Map<String, List<T>> source, ConcurrentMap<String, List<T>> dest) {
        for (Map.Entry<String, List<T>> entry : source.entrySet()) {
            dest.put(entry.getKey(), entry.getValue());
        }
        //删除runtime容器中没有的key
        for(Map.Entry<String, List<T>> entry : dest.entrySet()){
        	if(!source.containsKey(entry.getKey())){
        	    //针对ConcurrentHashMap entrySet支持在迭代过程中，在迭代器上使用
        		dest.remove(entry.getKey());
        	}
        }
    }

    /**
     * Best effort: a ClientException from the request is logged and not rethrown, so shutdown
     * still completes.
     */
    private void unregisterClient() {
        try {
            UnregisterClientRequest unregisterClientRequest = new UnregisterClientRequest();
            unregisterClientRequest.setClientId(clientInstance.getInstanceId());
            unregisterClientRequest.setClientInstanceType(clientInstance instanceof Consumer ? ClientInstanceType.CONSUMER : ClientInstanceType.PRODUCER);
            unregisterClientRequest.setConsumerGroupId(clientInstance instanceof Consumer ? ((Consumer) clientInstance).getConsumerGroupId() : null);
            UnregisterClientResponse unregisterClientResponse = remotingApiWrapper.sync(
                    clientInstance, clientInstance.getClientConfig().getMetaServerAddress(), unregisterClientRequest, UnregisterClientResponse.class);
            logger.info("unregister client,response is {}", unregisterClientResponse);
        } catch (ClientException e) {
            logger.warn("unregister client failed, clientId:{}, exception:{}", clientInstance.getInstanceId(), e);
        }
    }
}
