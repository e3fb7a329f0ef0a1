/*
 * Called with the ResponseFuture when an asynchronous invocation completes.
 */
package com.taltevik.jcq.communication.portal;

import com.taltevik.jcq.communication.core.ResponseFuture;

public interface InvokeCallback {

    void operationComplete(final ResponseFuture responseFuture);

}
