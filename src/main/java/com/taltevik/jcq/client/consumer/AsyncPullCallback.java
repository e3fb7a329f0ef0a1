/*
 * Callback for an asynchronous pull that narrows the generic request callback to
 * PullMessageResponse: onResponse gets the reply and onException gets the failure.
 */
package com.taltevik.jcq.client.consumer;

import com.taltevik.jcq.client.common.AsyncRequestCallback;
import com.taltevik.jcq.protocol.client.PullMessageResponse;

public interface AsyncPullCallback extends AsyncRequestCallback<PullMessageResponse> {

    @Override
    void onResponse(PullMessageResponse pullMessageResponse);

    @Override
    void onException(Throwable t);
}
