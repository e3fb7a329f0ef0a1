/*
 * Callback for asynchronous message sends: the producer passes the received SendMessageResponse to
 * onResponse, or the failure to onException, fixing the generic callback's type.
 */
package com.taltevik.jcq.client.producer;

import com.taltevik.jcq.client.common.AsyncRequestCallback;
import com.taltevik.jcq.protocol.client.SendMessageResponse;

public interface AsyncSendCallback extends AsyncRequestCallback<SendMessageResponse> {

    /**
     * response callback
     *
     * @param response
     */
    public void onResponse(SendMessageResponse response);

    /**
     * exception callback
     *
     * @param throwable
     */
    @Override
    public void onException(Throwable throwable);
}
