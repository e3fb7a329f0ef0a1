/*
 * Receives channel lifecycle events, each with the remote address and the ChannelWrapper involved:
 * connect, close, exception, and three kinds of idle, for all traffic, reads only and writes only.
 */
package com.taltevik.jcq.communication.portal;

import com.taltevik.jcq.communication.core.ChannelWrapper;

public interface ChannelEventListener {

    void onChannelConnect(final String address, final ChannelWrapper channelWrapper);

    void onChannelClose(final String address, final ChannelWrapper channelWrapper);

    void onChannelException(final String address, final ChannelWrapper channelWrapper);

    void onChannelAllIdle(final String address, final ChannelWrapper channelWrapper);

    void onChannelReadIdle(final String address, final ChannelWrapper channelWrapper);

    void onChannelWriteIdle(final String address, final ChannelWrapper channelWrapper);

}
