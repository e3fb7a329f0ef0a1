/*
 * Request with code GET_TRACE_TOPIC_ROUTE_INFO that identifies the asking client by id and
 * instance type; it names no topics, since only the trace topic is asked for. Fields are
 * unchecked, and toString appends the inherited request fields.
 */
package com.taltevik.jcq.protocol.client;

import com.taltevik.jcq.common.auth.Auth;
import com.taltevik.jcq.common.client.ClientInstanceType;
import com.taltevik.jcq.protocol.Request;
import com.taltevik.jcq.protocol.RequestCode;

/**
 * Asks the meta server for the trace topic's route and the tenant id of the access key.
 */
@Auth(scope = Auth.Scope.OUTER)
public class GetTraceTopicRouteInfoRequest extends Request {

    private String clientId;

    private ClientInstanceType clientInstanceType;

    public GetTraceTopicRouteInfoRequest() {
        // Fixes the inherited request code, so only the client fields need setting.
        this.requestCode = RequestCode.GET_TRACE_TOPIC_ROUTE_INFO;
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

    @Override
    public String toString() {
        return "GetTraceTopicRouteInfoRequest{" + "clientId='" + clientId + '\''
                + ",clientInstanceType=" + clientInstanceType
                + "}" + super.toString();
    }
}
