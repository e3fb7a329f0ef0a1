/*
 * Receives either the typed response or the failure of one asynchronous request.
 */
package com.taltevik.jcq.client.common;

import com.taltevik.jcq.protocol.Response;

public interface AsyncRequestCallback<T extends Response> {
    void onResponse(T response);
    void onException(Throwable throwable);
}
