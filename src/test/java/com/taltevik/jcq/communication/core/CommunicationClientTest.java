/*
 * Tests client-side settings and flow control. CommunicationClientConfig must read the epoll
 * switch from Properties. A one-way call through DefaultCommunicationClient must hold one permit
 * of its one-way semaphore until the channel write for that call completes.
 */
package com.taltevik.jcq.communication.core;

import com.taltevik.jcq.common.client.ClientType;
import com.taltevik.jcq.communication.protocol.CommunicationType;
import com.taltevik.jcq.communication.protocol.CommunicationUnitUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class CommunicationClientTest {

    @Test
    public void propertiesTurnEpollOff() {
        Properties properties = new Properties();
        properties.setProperty(CommunicationClientConfig.CLIENT_USE_EPOLL, "false");
        assertFalse(new CommunicationClientConfig(properties).isUseEpoll());
    }

    @Test
    public void aOneWayPermitIsHeldUntilTheWriteCompletes() throws Exception {
        Properties properties = new Properties();
        properties.setProperty(CommunicationClientConfig.CLIENT_MAX_ONEWAY_INVOCATION, "2");
        DefaultCommunicationClient client = new DefaultCommunicationClient(new CommunicationClientConfig(properties));
        final List<ChannelPromise> pendingWrites = new ArrayList<>();
        // The handler keeps each write's promise without completing it and without passing the
        // message on. This lets the test decide when the write finishes.
        EmbeddedChannel channel = new EmbeddedChannel(new ChannelOutboundHandlerAdapter() {
            @Override
            public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                pendingWrites.add(promise);
            }
        });
        try {
            client.invokeOneWayImpl(channel, CommunicationUnitUtils.createRequestCommunicationUnit((short) 101,
                    ClientType.JAVA, CommunicationType.ONE_WAY_REQUEST), 1000);
            // The limit set above is 2, so one permit is still taken after invokeOneWayImpl
            // returns, because the write is pending. Completing the promise below must give the
            // permit back and raise availablePermits from 1 to 2.
            assertEquals(1, client.semaphoreOneWay.availablePermits());

            pendingWrites.get(0).setSuccess();
            assertEquals(2, client.semaphoreOneWay.availablePermits());
        } finally {
            client.shutdown();
        }
    }
}
