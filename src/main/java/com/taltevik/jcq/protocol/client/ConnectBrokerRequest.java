package com.taltevik.jcq.protocol.client;

import com.taltevik.jcq.common.auth.Auth;
import com.taltevik.jcq.protocol.Request;
import com.taltevik.jcq.protocol.RequestCode;

/**
 * Handshake with a broker. It is signed, and once the broker accepts it the channel is trusted
 * for the access key it carries.
 */
@Auth(scope = Auth.Scope.OUTER)
public class ConnectBrokerRequest extends Request {

    public ConnectBrokerRequest() {
        this.requestCode = RequestCode.CONNECT_BROKER;
    }
}
