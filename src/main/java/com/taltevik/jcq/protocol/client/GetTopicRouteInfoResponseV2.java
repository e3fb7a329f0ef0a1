/*
 * Reply to GetTopicRouteInfoRequestV2, adding three collections to the base response. Its fields
 * are plain holders with no checks; any may be null when the replier leaves it unset.
 */
package com.taltevik.jcq.protocol.client;

import com.taltevik.jcq.common.topic.TopicRouteInfoV2;
import com.taltevik.jcq.common.topic.TopicType;
import com.taltevik.jcq.protocol.Response;

import java.util.List;
import java.util.Map;

/**
 * One route per broker group, the registered client ids per topic and the topic types. Route
 * properties such as routePropertyBrokerMaxMsgLen travel in the inherited properties.
 */
public class GetTopicRouteInfoResponseV2 extends Response {

    /**
     * A list of routes, one per broker group.
     */
    private List<TopicRouteInfoV2> topicRouteInfos;

    /**
     * Client ids registered for each topic, keyed by topic.
     */
    private Map<String, List<String>> clientMaps;

    /**
     * The type of each topic, keyed by topic.
     */
    private Map<String, TopicType> topicTypeMap;

    public GetTopicRouteInfoResponseV2() {
    }

    public GetTopicRouteInfoResponseV2(String requestId) {
        super(requestId);
    }

    public List<TopicRouteInfoV2> getTopicRouteInfos() {
        return topicRouteInfos;
    }

    public void setTopicRouteInfos(List<TopicRouteInfoV2> topicRouteInfos) {
        this.topicRouteInfos = topicRouteInfos;
    }

    public Map<String, List<String>> getClientMaps() {
        return clientMaps;
    }

    public void setClientMaps(Map<String, List<String>> clientMaps) {
        this.clientMaps = clientMaps;
    }

    public Map<String, TopicType> getTopicTypeMap() {
        return topicTypeMap;
    }

    public void setTopicTypeMap(Map<String, TopicType> topicTypeMap) {
        this.topicTypeMap = topicTypeMap;
    }

    @Override
    public String toString() {
        // Adds a space before the inherited response text, unlike the request classes.
        return "GetTopicRouteInfoResponseV2{" + "topicRouteInfos=" + topicRouteInfos
                + ",clientMaps=" + clientMaps
                + ",topicTypeMap=" + topicTypeMap
                + "} " + super.toString();
    }
}
