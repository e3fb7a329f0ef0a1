/*
 * Immutable carrier: all three fields are final and set once by the constructor without null
 * checks, so a null type, address or wrapper is handed on as given.
 */
package com.taltevik.jcq.communication.core;

/**
 * One event on a channel, queued to the channel event executor.
 */
public class ChannelEvent {

    private final ChannelEventType type;

    private final String remoteAddress;

    private final ChannelWrapper channelWrapper;

    public ChannelEvent(ChannelEventType type, String remoteAddress, ChannelWrapper channelWrapper) {
        this.type = type;
        this.remoteAddress = remoteAddress;
        this.channelWrapper = channelWrapper;
    }

    public ChannelEventType getType() {
        return type;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public ChannelWrapper getChannelWrapper() {
        return channelWrapper;
    }
}
