/*
 * Plain reply to an unregister request. The String constructor sets requestId on the inherited
 * field directly, and toString shows only the request id, response code and remark.
 */
package com.taltevik.jcq.protocol.client;

import com.taltevik.jcq.protocol.Response;

public class UnregisterClientResponse extends Response {

    public UnregisterClientResponse() {

    }

    public UnregisterClientResponse(String requestId) {
        this.requestId = requestId;
    }

    @Override
    public String toString() {
        return "UnregisterClientResponse{"
                + "requestId='" + requestId + '\''
                + ", responseCode=" + responseCode
                + ", remark='" + remark + '\''
                + '}';
    }
}
