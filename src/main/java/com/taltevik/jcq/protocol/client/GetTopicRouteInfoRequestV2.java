/*
 * Request with code GET_TOPIC_ROUTE_INFO_V2 that lists topics and identifies the asking client by
 * id, instance type and consumer group. All fields are plain setters with no checks, and toString
 * prints them all, followed by the inherited request fields.
 */
package com.taltevik.jcq.protocol.client;

import com.taltevik.jcq.common.auth.Auth;
import com.taltevik.jcq.common.client.ClientInstanceType;
import com.taltevik.jcq.protocol.Request;
import com.taltevik.jcq.protocol.RequestCode;

import java.util.List;

/**
 * Asks the meta server for the routes of several topics at once; the asking client is registered
 * for them.
 */
@Auth(scope = Auth.Scope.OUTER)
public class GetTopicRouteInfoRequestV2 extends Request {

    /**
     * The topics to route in one call; the list is printed in full by toString.
     */
    private List<String> topics;

    /**
     * With clientInstanceType, this identifies the client that is registered for the listed
     * topics.
     */
    private String clientId;

    private ClientInstanceType clientInstanceType;

    private String consumerGroupId;

    public GetTopicRouteInfoRequestV2() {
        // Fixes the inherited request code, so callers only fill in the data fields.
        this.requestCode = RequestCode.GET_TOPIC_ROUTE_INFO_V2;
    }

    public List<String> getTopics() {
        return topics;
    }

    public void setTopics(List<String> topics) {
        this.topics = topics;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public ClientInstanceType getClientInstanceType() {
        return clientInstanceType;
    }

    public void setClientInstanceType(ClientInstanceType clientInstanceType) {
        this.clientInstanceType = clientInstanceType;
    }

    public String getConsumerGroupId() {
        return consumerGroupId;
    }

    public void setConsumerGroupId(String consumerGroupId) {
        this.consumerGroupId = consumerGroupId;
    }

    @Override
    public String toString() {
        // Appends the inherited request fields after the closing brace.
        return "GetTopicRouteInfoRequestV2{" + "topics=" + topics
                + ",clientId='" + clientId + '\''
                + ",clientInstanceType=" + clientInstanceType
                + ",consumerGroupId='" + consumerGroupId + '\''
                + "}" + super.toString();
    }
}
