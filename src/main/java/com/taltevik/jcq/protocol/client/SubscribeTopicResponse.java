/*
 * Acknowledges a subscribe request and has no fields of its own; both text forms write an empty
 * SubscribeTopicResponse{} marker first, then defer to the base Response for the rest.
 */
package com.taltevik.jcq.protocol.client;

import com.taltevik.jcq.common.utils.StringBuilderWrapper;
import com.taltevik.jcq.common.utils.ThreadLocalStringBuilderUtils;
import com.taltevik.jcq.protocol.Response;

public class SubscribeTopicResponse extends Response {

    public SubscribeTopicResponse() {

    }

    public SubscribeTopicResponse(String requestId) {
        super(requestId);
    }

    @Override
    public String toString() {
        return "SubscribeTopicResponse{} " + super.toString();
    }

    @Override
    public StringBuilderWrapper toStringBuilderWrapper() {
        ThreadLocalStringBuilderUtils.append("SubscribeTopicResponse{}");
        return super.toStringBuilderWrapper();
    }
}
