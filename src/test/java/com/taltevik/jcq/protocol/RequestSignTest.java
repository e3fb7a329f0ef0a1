/*
 * Tests request signing on UnregisterClientRequest. A signed request must pass auth after a round
 * trip through ProtocolSerializer, but only with the same secret and only while its fields are
 * unchanged. An unsigned request must fail auth, while a bare PullMessageRequest passes it.
 */
package com.taltevik.jcq.protocol;

import com.taltevik.jcq.common.client.ClientInstanceType;
import com.taltevik.jcq.protocol.client.PullMessageRequest;
import com.taltevik.jcq.protocol.client.UnregisterClientRequest;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RequestSignTest {

    private static UnregisterClientRequest request() {
        UnregisterClientRequest request = new UnregisterClientRequest();
        request.setAccessKey("ak");
        request.setClientId("client-1");
        request.setClientInstanceType(ClientInstanceType.PRODUCER);
        return request;
    }

    @Test
    public void signedRequestPassesOnlyWithTheSameKey() throws Exception {
        UnregisterClientRequest request = request();
        request.sign("secret");

        // Checking the decoded copy instead of the original shows that the signature travels in
        // the serialized form and is verified on the receiving side.
        UnregisterClientRequest received = ProtocolSerializer.decode(ProtocolSerializer.encode(request), UnregisterClientRequest.class);
        assertTrue(received.auth("secret"));
        assertFalse(received.auth("other"));
        received.setClientId("client-2");
        assertFalse("a changed field breaks the signature", received.auth("secret"));
    }

    @Test
    public void unsignedRequestFailsUnlessItNeedsNoAuth() throws Exception {
        assertFalse(request().auth("secret"));
        assertTrue(new PullMessageRequest().auth("secret"));
    }
}
