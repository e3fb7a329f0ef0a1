/*
 * The default ChannelEventListener writes one info log line per channel event, naming the class,
 * the event method, the remote address and the wrapper's toString. The all-idle event alone also
 * acts: it stops the wrapper's heartbeat service and closes the underlying Netty channel.
 */
package com.taltevik.jcq.communication.core;

import com.taltevik.jcq.common.utils.CommunicationUtils;
import com.taltevik.jcq.communication.portal.ChannelEventListener;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultChannelEventListener implements ChannelEventListener {
    /**
     * Four placeholders, filled in order: class name, method name, remote address and wrapper
     * text.
     */
    private static final String LOG_TEMPLATE = "{} class instance's method {} runs with parameters {} and {}";
    /**
     * Named by CommunicationSystemConfig.JCQ_COMMUNICATION rather than this class, so its output
     * shares that logger's configuration.
     */
    private static final Logger logger = LoggerFactory.getLogger(CommunicationSystemConfig.JCQ_COMMUNICATION);

    @Override
    public void onChannelConnect(String remoteAddr, final ChannelWrapper channelWrapper) {
        // A null channelWrapper throws NullPointerException here, before anything is logged.
        String channelWrapperString = channelWrapper.toString();

        logger.info(LOG_TEMPLATE, DefaultChannelEventListener.class.getName(), "onChannelConnect()", remoteAddr, channelWrapperString);

    }

    @Override
    public void onChannelClose(String remoteAddr, final ChannelWrapper channelWrapper) {
        String channelWrapperString = channelWrapper.toString();

        logger.info(LOG_TEMPLATE, DefaultChannelEventListener.class.getName(), "onChannelClose()", remoteAddr, channelWrapperString);
    }

    @Override
    public void onChannelException(String remoteAddr, final ChannelWrapper channelWrapper) {
        String channelWrapperString = channelWrapper.toString();

        logger.info(LOG_TEMPLATE, DefaultChannelEventListener.class.getName(), "onChannelException()", remoteAddr, channelWrapperString);
    }

    @Override
    public void onChannelAllIdle(String remoteAddr, final ChannelWrapper channelWrapper) {
        String channelWrapperString = channelWrapper.toString();
        // The wrapper's text was captured before this shutdown, so the log line below describes
        // the wrapper as it was when the event arrived.
        channelWrapper.shutdownHeartbeatService();
        // Netty's close() returns a future. The listener logs the outcome only when that future
        // completes, so the onChannelAllIdle line below can appear before the close result. A
        // failed close is logged with result false and is not retried.
        channelWrapper.getChannel().close().addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                logger.info("closeChannel: close the connection to remote address[{}] in DefaultChannelEventListener instance, result: {}",
                        CommunicationUtils.parseChannelRemoteAddr(channelWrapper.getChannel()), future.isSuccess());
            }
        });

        logger.info(LOG_TEMPLATE, DefaultChannelEventListener.class.getName(), "onChannelAllIdle()", remoteAddr, channelWrapperString);

    }

    @Override
    public void onChannelReadIdle(String remoteAddr, final ChannelWrapper channelWrapper) {
        String channelWrapperString = channelWrapper.toString();

        logger.info(LOG_TEMPLATE, DefaultChannelEventListener.class.getName(), "onChannelReadIdle()", remoteAddr, channelWrapperString);

    }

    @Override
    public void onChannelWriteIdle(String remoteAddr, final ChannelWrapper channelWrapper) {
        String channelWrapperString = channelWrapper.toString();

        logger.info(LOG_TEMPLATE, DefaultChannelEventListener.class.getName(), "onChannelWriteIdle()", remoteAddr, channelWrapperString);

    }
}
