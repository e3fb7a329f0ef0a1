/*
 * Acknowledges an unsubscribe request and holds no fields of its own; toString and
 * toStringBuilderWrapper both write an empty UnsubscribeTopicResponse{} marker first and let the
 * base Response supply the rest.
 */
package com.taltevik.jcq.protocol.client;

import com.taltevik.jcq.common.utils.StringBuilderWrapper;
import com.taltevik.jcq.common.utils.ThreadLocalStringBuilderUtils;
import com.taltevik.jcq.protocol.Response;

public class UnsubscribeTopicResponse extends Response {

    public UnsubscribeTopicResponse() {

    }

    public UnsubscribeTopicResponse(String requestId) {
        super(requestId);
    }

    @Override
    public String toString() {
        return "UnsubscribeTopicResponse{} " + super.toString();
    }

    @Override
    public StringBuilderWrapper toStringBuilderWrapper() {
        ThreadLocalStringBuilderUtils.append("UnsubscribeTopicResponse{}");
        return super.toStringBuilderWrapper();
    }
}
