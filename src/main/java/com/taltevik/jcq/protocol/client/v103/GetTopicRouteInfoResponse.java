/*
 * Response to a topic route query, carrying a TopicRouteInfo next to the inherited request id,
 * response code, remark and properties. BrokerSelector reads the route first and then checks
 * success() before caching it.
 */
package com.taltevik.jcq.protocol.client.v103;

import com.taltevik.jcq.common.topic.v103.TopicRouteInfo;
import com.taltevik.jcq.protocol.Response;
import com.taltevik.jcq.protocol.ResponseCode;

public class GetTopicRouteInfoResponse extends Response {

    private TopicRouteInfo topicRouteInfo;

    public GetTopicRouteInfoResponse() {

    }

    public GetTopicRouteInfoResponse(String requestId) {
        super(requestId);
    }

    public TopicRouteInfo getTopicRouteInfo() {
        return topicRouteInfo;
    }

    public void setTopicRouteInfo(TopicRouteInfo topicRouteInfo) {
        this.topicRouteInfo = topicRouteInfo;
    }

    @Override
    public String toString() {
        return "GetTopicRouteInfoResponse{" +
                "topicRouteInfo=" + topicRouteInfo +
                ",requestId='" + requestId + '\'' +
                ",responseCode=" + ResponseCode.getName(responseCode) +
                ",remark='" + remark + '\'' +
                ",properties=" + properties +
                "}";
    }
}
