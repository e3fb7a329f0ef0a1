/*
 * Reply to GetTraceTopicRouteInfoRequest, holding the tenant id and the routes of the trace topic
 * next to the base status. Fields are plain and unchecked, and toString appends the inherited
 * response fields after a space.
 */
package com.taltevik.jcq.protocol.client;

import com.taltevik.jcq.common.topic.TopicRouteInfoV2;
import com.taltevik.jcq.protocol.Response;

import java.util.List;

public class GetTraceTopicRouteInfoResponse extends Response {

    private String tenantId;

    /**
     * Routes of the trace topic, held as a list of route entries.
     */
    private List<TopicRouteInfoV2> topicRouteInfos;

    public GetTraceTopicRouteInfoResponse() {
    }

    public GetTraceTopicRouteInfoResponse(String requestId) {
        super(requestId);
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public List<TopicRouteInfoV2> getTopicRouteInfos() {
        return topicRouteInfos;
    }

    public void setTopicRouteInfos(List<TopicRouteInfoV2> topicRouteInfos) {
        this.topicRouteInfos = topicRouteInfos;
    }

    @Override
    public String toString() {
        return "GetTraceTopicRouteInfoResponse{" + "tenantId='" + tenantId + '\''
                + ",topicRouteInfos=" + topicRouteInfos
                + "} " + super.toString();
    }
}
