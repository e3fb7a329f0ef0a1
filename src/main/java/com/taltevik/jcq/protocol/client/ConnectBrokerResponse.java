/*
 * Reply to the handshake with no fields of its own; the outcome is in the inherited code.
 */
package com.taltevik.jcq.protocol.client;

import com.taltevik.jcq.protocol.Response;

public class ConnectBrokerResponse extends Response {

    public ConnectBrokerResponse() {
    }

    public ConnectBrokerResponse(String requestId) {
        super(requestId);
    }
}
