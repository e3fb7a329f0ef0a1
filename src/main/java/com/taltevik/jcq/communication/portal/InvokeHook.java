/*
 * Runs around invocations: before a request goes to an address, and after its response returns.
 */
package com.taltevik.jcq.communication.portal;

import com.taltevik.jcq.communication.protocol.ICommunicationUnit;

public interface InvokeHook {

    void doBeforeRequest(final String address, final ICommunicationUnit request);

    void doAfterResponse(final String address, final ICommunicationUnit request, final ICommunicationUnit response);



}
