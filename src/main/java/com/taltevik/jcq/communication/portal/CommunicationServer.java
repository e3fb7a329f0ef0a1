/*
 * Server contract: it listens on a local port between start and shutdown, maps request codes to
 * handler-and-executor pairs, and can itself send units to a connected peer. Unlike the client,
 * its invoke methods address a Netty Channel rather than an address string, with the same sync,
 * async-callback and one-way styles.
 */
package com.taltevik.jcq.communication.portal;

import com.taltevik.jcq.common.Pair;
import com.taltevik.jcq.communication.exception.CommunicationException;
import com.taltevik.jcq.communication.exception.CommunicationTimeoutException;
import com.taltevik.jcq.communication.protocol.ICommunicationUnit;

import io.netty.channel.Channel;

import java.util.concurrent.ExecutorService;

public interface CommunicationServer {

    void start() throws InterruptedException;

    void shutdown();

    void registerInvokeHook(InvokeHook invokeHook);

    void registerHandler(final short requestCode, final CommunicationRequestHandler handler, final ExecutorService executor);

    /**
     * Registers a handler and executor that are not tied to any request code.
     */
    void registerDefaultHandler(final CommunicationRequestHandler handler,final ExecutorService executor);

    int localListenPort();

    /**
     * Returns the handler and executor registered for the given code.
     */
    Pair<CommunicationRequestHandler, ExecutorService> getHandlerPair(final short requestCode);

    ICommunicationUnit invokeSync(final Channel channel, final ICommunicationUnit request)
            throws CommunicationException, InterruptedException;

    void invokeAsync(final Channel channel, final ICommunicationUnit request, final InvokeCallback callback)
            throws CommunicationException, InterruptedException;

    void invokeOneway(final Channel channel, final ICommunicationUnit request)
            throws CommunicationTimeoutException, InterruptedException;
}
