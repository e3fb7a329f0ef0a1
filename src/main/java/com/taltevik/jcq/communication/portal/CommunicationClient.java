/*
 * Client contract for exchanging communication units with remote addresses between start and
 * shutdown. Requests go out in three ways: invokeSync returns the response, invokeAsync reports it
 * through an InvokeCallback, and invokeOneway expects none. Registered InvokeHooks can watch
 * requests and responses. Handlers are registered per request code, each paired with the executor
 * meant to run it. The remaining methods look up the channel for an address, check whether it is
 * writable or connected, or close the connection.
 */
package com.taltevik.jcq.communication.portal;

import com.taltevik.jcq.communication.core.ChannelWrapper;
import com.taltevik.jcq.communication.exception.CommunicationException;
import com.taltevik.jcq.communication.protocol.ICommunicationUnit;

import java.util.concurrent.ExecutorService;

public interface CommunicationClient {

    void start();

    void shutdown();

    void registerInvokeHook(InvokeHook invokeHook);

    ICommunicationUnit invokeSync(String address, ICommunicationUnit request)
            throws CommunicationException, InterruptedException;

    ICommunicationUnit invokeSync(String address, ICommunicationUnit request, long timeoutMillis)
            throws CommunicationException, InterruptedException;

    void invokeAsync(String address, ICommunicationUnit request, InvokeCallback invokeCallback)
            throws CommunicationException, InterruptedException;

    void invokeAsync(String address, ICommunicationUnit request, InvokeCallback invokeCallback, long timeoutMillis)
            throws CommunicationException, InterruptedException;

    void invokeOneway(String address, ICommunicationUnit request)
            throws CommunicationException, InterruptedException;

    ChannelWrapper getChannelWrapperByAddress(String address);

    void registerHandler(short requestCode, CommunicationRequestHandler handler, ExecutorService executor);


    boolean isChannelWriteable(String address);

    /**
     * @return true if success close, otherwise false
     * */
    boolean closeConnection(String address);

    boolean isRemoteAddressConnected(String address);

}
