/*
 * Callback for an asynchronous acknowledge that narrows the generic request callback to
 * AckMessageResponse: onResponse gets the reply and onException gets the failure.
 */
package com.taltevik.jcq.client.consumer;

import com.taltevik.jcq.client.common.AsyncRequestCallback;
import com.taltevik.jcq.protocol.client.AckMessageResponse;

public interface AsyncAckCallback extends AsyncRequestCallback<AckMessageResponse> {

    @Override
    void onResponse(AckMessageResponse ackMessageResponse);

    @Override
    void onException(Throwable t);
}
