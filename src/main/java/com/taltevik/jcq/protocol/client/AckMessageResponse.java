/*
 * Reply to an ack with no fields of its own; the outcome is in the inherited code and remark.
 */
package com.taltevik.jcq.protocol.client;

import com.taltevik.jcq.protocol.Response;

public class AckMessageResponse extends Response {

    public AckMessageResponse() {
    }

    public AckMessageResponse(String requestId) {
        super(requestId);
    }
}
