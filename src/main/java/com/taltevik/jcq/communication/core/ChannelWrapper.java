/*
 * Holds one Netty channel and drives a periodic liveness probe on it. startHeartbeatService
 * schedules sendHeartbeat on the given executor. Each run registers a ResponseFuture in the shared
 * table under the request number, writes the request, and removes the entry again. A counter of
 * consecutive misses decides when shutdownHeartbeatService and a channel close follow. The two
 * service methods are synchronized, so the schedule handle is set and cleared under one lock.
 */
package com.taltevik.jcq.communication.core;

import com.taltevik.jcq.common.utils.CommunicationUtils;
import com.taltevik.jcq.common.utils.StringBuilderWrapper;
import com.taltevik.jcq.common.utils.ThreadLocalStringBuilderUtils;
import com.taltevik.jcq.communication.portal.ChannelEventListener;
import com.taltevik.jcq.communication.protocol.CommunicationUnit;
import com.taltevik.jcq.communication.protocol.CommunicationUnitUtils;

import io.netty.channel.Channel;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A channel with its creation time and heartbeat. The heartbeat is a sync request sent every
 * HEARTBEAT_INTERVAL_SECONDS, well inside the channel idle times, and awaited through the shared
 * response table; after heartBeatMaxRetryTimes misses in a row the channel is closed. Without a
 * heartbeat executor no heartbeat runs.
 */
public class ChannelWrapper {

    private static final Logger logger = LoggerFactory.getLogger(CommunicationSystemConfig.JCQ_COMMUNICATION);

    private static final long HEARTBEAT_INTERVAL_SECONDS = 30;

    /**
     * Given to each heartbeat ResponseFuture as its timeout: 3000 ms, against a 30 s period.
     */
    private static final long HEARTBEAT_TIMEOUT_MILLIS = 3000;

    private final Channel channel;

    private final long creationTimestamp;

    private final ScheduledThreadPoolExecutor heartbeatExecutor;

    /**
     * Shared with other code and keyed by request number; this class only puts and removes its own
     * heartbeat entry.
     */
    private final ConcurrentMap<Integer, ResponseFuture> responseTable;

    /**
     * Reset to 0 by any answered heartbeat, so only misses in a row count toward the close limit.
     */
    private final AtomicInteger missedHeartbeats = new AtomicInteger(0);

    /**
     * Null means not scheduled; start checks it so a second call does not schedule a second task.
     */
    private volatile ScheduledFuture<?> heartbeatFuture;

    private ChannelEventListener channelEventListener;

    public ChannelWrapper(Channel channel, long creationTimestamp, ScheduledThreadPoolExecutor heartbeatExecutor,
                          ConcurrentMap<Integer, ResponseFuture> responseTable) {
        this.channel = channel;
        this.creationTimestamp = creationTimestamp;
        this.heartbeatExecutor = heartbeatExecutor;
        this.responseTable = responseTable;
    }

    public Channel getChannel() {
        return channel;
    }

    public boolean isChannelActive() {
        // A wrapper without a channel counts as inactive rather than failing.
        return channel != null && channel.isActive();
    }

    public boolean isChannelWritable() {
        return channel != null && channel.isWritable();
    }

    public ChannelEventListener getChannelEventListener() {
        return channelEventListener;
    }

    public synchronized void startHeartbeatService() {
        // Without an executor the heartbeat stays off; when a task already exists the call does
        // nothing.
        if (heartbeatExecutor == null || heartbeatFuture != null) {
            return;
        }
        // The first probe runs 30 s after scheduling, then one runs every 30 s.
        heartbeatFuture = heartbeatExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                sendHeartbeat();
            }
        }, HEARTBEAT_INTERVAL_SECONDS, HEARTBEAT_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    public synchronized void shutdownHeartbeatService() {
        if (heartbeatFuture != null) {
            // cancel(false) lets a running probe finish instead of interrupting it; resetting the
            // handle to null lets a later start schedule again.
            heartbeatFuture.cancel(false);
            heartbeatFuture = null;
        }
    }

    private void sendHeartbeat() {
        // A dead channel stops its own schedule, and no request is sent.
        if (!isChannelActive()) {
            shutdownHeartbeatService();
            return;
        }
        CommunicationUnit request = CommunicationUnitUtils.createHeartbeatRequestCommunicationUnit();
        // The entry is registered before the write, so an answer that arrives right after the
        // write finds it.
        ResponseFuture responseFuture = new ResponseFuture(request.getRequestNumber(), HEARTBEAT_TIMEOUT_MILLIS, null, null);
        responseTable.put(request.getRequestNumber(), responseFuture);
        try {
            channel.writeAndFlush(request);
            // getResponseUnit can be interrupted; a non-null unit counts as an answer, while null
            // falls through as a miss.
            if (responseFuture.getResponseUnit() != null) {
                missedHeartbeats.set(0);
                return;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and leaves without counting a miss; the finally block
            // still removes the entry.
            Thread.currentThread().interrupt();
            return;
        } finally {
            // Runs on every path (answer, miss, interrupt or a throwing write), so the shared
            // table keeps no heartbeat entry after the probe.
            responseTable.remove(request.getRequestNumber());
        }
        int missed = missedHeartbeats.incrementAndGet();
        logger.warn("heartbeat to {} got no response, missed {} times", CommunicationUtils.parseChannelRemoteAddr(channel), missed);
        // For a limit of 3, misses at about 30, 60 and 90 s after start close the channel on the
        // third; an answer in between resets the count.
        if (missed >= CommunicationSystemConfig.heartBeatMaxRetryTimes) {
            shutdownHeartbeatService();
            channel.close();
        }
    }

    @Override
    public String toString() {
        return "ChannelWrapper{" + "channel=" + CommunicationUtils.parseChannelAddress(channel)
                + ", creationTimestamp=" + creationTimestamp + '}';
    }

    public StringBuilderWrapper toStringBuilderWrapper() {
        return ThreadLocalStringBuilderUtils.append("ChannelWrapper{channel=")
                .append(CommunicationUtils.parseChannelAddress(channel))
                .append(",creationTimestamp=").append(creationTimestamp).append("}");
    }
}
