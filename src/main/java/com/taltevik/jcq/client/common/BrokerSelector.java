/*
 * Caches each topic's broker list, fetched from the meta server, and picks one broker per call
 * through a replaceable strategy, which is round robin by default. selectBroker tries the cache
 * first; on a miss it queries the server once, tries again, and throws NOT_FOUND_BROKER if it
 * still gets nothing. getAlternativeAddress finds a cached broker by its external address and
 * fetches the route again for a topic that holds it. It then puts the server's current broker of
 * the same group in place of that broker across every cached topic. The methods share
 * topicBrokerMap, and getAlternativeAddress changes the cached lists in place.
 */
package com.taltevik.jcq.client.common;

import com.taltevik.jcq.client.Exception.ClientException;
import com.taltevik.jcq.client.Exception.ClientExceptionCode;
import com.taltevik.jcq.client.common.impl.RoundRobinBrokerSelectStrategy;
import com.taltevik.jcq.common.broker.BrokerExt;
import com.taltevik.jcq.common.topic.v103.TopicRouteInfo;
import com.taltevik.jcq.common.utils.StringUtils;
import com.taltevik.jcq.protocol.client.GetTopicRouteInfoRequest;
import com.taltevik.jcq.protocol.client.v103.GetTopicRouteInfoResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * broker的选择器：通过topic，从server中获取该topic的路由信息（broker列表），并按选择策略（默认轮询）选择broker
 **/
public class BrokerSelector {
    private static final Logger logger = LoggerFactory.getLogger(BrokerSelector.class);
    protected final RemotingApiWrapper remotingApiWrapper = RemotingApiWrapper.getInstance();
    /**
     * Maps each topic to the broker list from its last successful route query. Entries are only
     * added or overwritten, never removed, and a null list is never stored.
     */
    private ConcurrentMap<String, List<BrokerExt>> topicBrokerMap = new ConcurrentHashMap<>();
    /**
     * The default strategy keeps per-topic rotation state, so replacing it restarts the rotation
     * from the first broker.
     */
    private BrokerSelectStrategy brokerSelectStrategy = new RoundRobinBrokerSelectStrategy();
    private ClientInstance clientInstance;

    public BrokerSelector(ClientInstance clientInstance) {
        this.clientInstance = clientInstance;
    }

    /**
     * Makes at most one server round trip per call. If the server returns an empty list, that
     * empty list is cached, the second lookup still yields null, and the exception is thrown.
     */
    public BrokerExt selectBroker(String topic) throws ClientException {
        BrokerExt broker = getBroker(topic);
        if(broker == null) {
            updateTopicRouteInfoFromServer(topic);
            broker = getBroker(topic);
            if(broker == null) {
                throw new ClientException(String.format("cannot find broker for topic [%s]", topic), ClientExceptionCode.NOT_FOUND_BROKER.getCode());
            }
        }
        return broker;
    }

    /**
     * 返回缓存中所有的brokers
     */
    public List<BrokerExt> getBrokers(){
        // The set merges brokers listed under several topics, by BrokerExt equality. The order of
        // the result follows HashSet iteration, not the cached order.
        Set<BrokerExt> brokerSet = new HashSet<>();
        for(Map.Entry<String, List<BrokerExt>> entry : topicBrokerMap.entrySet()) {
            brokerSet.addAll(entry.getValue());
        }
        return new ArrayList<>(brokerSet);
    }

    public List<BrokerExt> getBrokersByTopic(String topic) throws ClientException {
        // Refreshes only when the topic is missing or its list is empty. The result can still be
        // null or empty after a successful response that carries no brokers, and a failed response
        // throws.
        if(topicBrokerMap.get(topic) == null || topicBrokerMap.get(topic).isEmpty()) {
            updateTopicRouteInfoFromServer(topic);
        }
        return topicBrokerMap.get(topic);
    }


    /**
     * Returns null when no cached broker has this address, when the route refresh fails or returns
     * no brokers, or when the new route has no broker of the same group. For example, if group g
     * was cached at address x and the server now reports g at y, every cached group-g entry
     * becomes the new broker and y is returned.
     */
    public String getAlternativeAddress(String address) {
        BrokerExt broker = null;
        String topicOnBroker = null;
        // Stops at the first topic that contains the address, so the topic chosen depends on map
        // iteration order.
        for(Map.Entry<String, List<BrokerExt>> entry : topicBrokerMap.entrySet()) {
            if(entry.getValue() != null) {
                for (BrokerExt bkr : entry.getValue()) {
                    if (bkr != null && bkr.getExternalAddress().equals(address)) {
                        topicOnBroker = entry.getKey();
                        broker = bkr;
                        break;
                    }
                }
                // The inner break only leaves the broker loop, so this check ends the topic loop
                // once a match is found.
                if(!StringUtils.isEmpty(topicOnBroker))
                    break;
            }

        }
        if(StringUtils.isEmpty(topicOnBroker) || broker == null)
            return null;

        BrokerExt newBroker = null;
        TopicRouteInfo topicRouteInfo = null;
        try {
            // A failed refresh is only logged, and the method then returns null through the check
            // below.
            topicRouteInfo = updateTopicRouteInfoFromServer(topicOnBroker);
        } catch (ClientException e) {
            logger.warn("got exception:{} when get route info for topic:{}", e, topicOnBroker);
        }
        if(topicRouteInfo == null || topicRouteInfo.getBrokers() == null)
            return null;

        // Matches by group id and not by address, because the group's address is what may have
        // changed.
        for(BrokerExt bkr : topicRouteInfo.getBrokers()){
            if(bkr.getBrokerGroupId().equals(broker.getBrokerGroupId())) {
                newBroker = bkr;
                break;
            }
        }

        if(newBroker == null)
            return null;

        // replace the cached broker of the same group in every topic
        for(List<BrokerExt> brokers : topicBrokerMap.values()) {
            if(brokers != null) {
                for (int i=0; i<brokers.size(); ++i) {
                    // The same newBroker object is stored in every list that held a broker of this
                    // group.
                    if (brokers.get(i).getBrokerGroupId().equals(newBroker.getBrokerGroupId())) {
                        brokers.set(i, newBroker);
                    }
                }
            }
        }

        // If the server still reports the same address, it waits 100 ms before returning it, so a
        // caller retrying that address does not retry at once. An interrupt ends the wait and stays
        // set for the caller.
        if(!StringUtils.isEmpty(newBroker.getExternalAddress()) && newBroker.getExternalAddress().equals(address)) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                logger.warn("update topic route from server got exception: {}", e);
                Thread.currentThread().interrupt();
            }
        }
        // Returns the address even when it is unchanged, after the wait above.
        return newBroker.getExternalAddress();
    }

    public BrokerSelectStrategy getBrokerSelectStrategy() {
        return brokerSelectStrategy;
    }

    public void setBrokerSelectStrategy(BrokerSelectStrategy brokerSelectStrategy) {
        this.brokerSelectStrategy = brokerSelectStrategy;
    }

    /**
     * Makes a synchronous query to the meta server. On an empty route it waits 100 ms before going
     * on; an interrupt ends the wait and stays set. On success it caches the brokers and returns the
     * route, which may be null. Otherwise it throws NOT_FOUND_BROKER with the response in the
     * message.
     */
    private TopicRouteInfo updateTopicRouteInfoFromServer(String topic) throws ClientException {
        // Makes a blocking call to the meta server address from the client config, and returns or
        // throws only after the response arrives.
        GetTopicRouteInfoRequest getTopicRouteInfoRequest = new GetTopicRouteInfoRequest();
        getTopicRouteInfoRequest.setTopic(topic);
        GetTopicRouteInfoResponse getTopicRouteInfoResponse = remotingApiWrapper.sync(clientInstance, clientInstance.getClientConfig().getMetaServerAddress(),
                getTopicRouteInfoRequest, GetTopicRouteInfoResponse.class);
        TopicRouteInfo topicRouteInfo = getTopicRouteInfoResponse.getTopicRouteInfo();
        logger.info("got topic route info:{} for topic:{}", topicRouteInfo, topic);
        // The wait happens before the success check, so a failed response with an empty route also
        // delays 100 ms before throwing.
        if(topicRouteInfo == null || topicRouteInfo.getBrokers() == null || topicRouteInfo.getBrokers().isEmpty()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                logger.warn("update topic route from server got exception: {}", e);
                Thread.currentThread().interrupt();
            }
        }

        if (getTopicRouteInfoResponse.success()) {
            // A success without a route caches nothing, like a null broker list.
            registerBrokerInfo(topic, topicRouteInfo == null ? null : topicRouteInfo.getBrokers());
            return topicRouteInfo;
        } else {
            throw new ClientException(String.format("got response [%s] when querying route information for topic [%s]", getTopicRouteInfoResponse, topic),ClientExceptionCode.NOT_FOUND_BROKER.getCode());
        }
    }


    /**
     * A null list leaves any earlier entry in place, but an empty list replaces it.
     */
    private void registerBrokerInfo(String topic, List<BrokerExt> brokers) {
        if (brokers != null) {
            topicBrokerMap.put(topic, brokers);
        }
    }

    /**
     * Passes null when the topic is not cached, and the round robin strategy returns null for
     * that.
     */
    private BrokerExt getBroker(String topic) {
        return brokerSelectStrategy.selectBroker(topic, topicBrokerMap.get(topic));
    }
}
