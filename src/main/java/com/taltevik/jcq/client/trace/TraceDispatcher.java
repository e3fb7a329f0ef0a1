package com.taltevik.jcq.client.trace;

import com.taltevik.jcq.common.trace.TracePoint;

import java.util.List;

/**
 * Collects trace points and ships them asynchronously as trace messages.
 */
public interface TraceDispatcher {
    public void start();

    /**
     * Trace Point write method
     * @param tracePoints Trace Points
     */
    boolean append(List<TracePoint> tracePoints);

    /**
     * Trace Point write method
     * @param tracePoints Trace Points
     * @param brokerAddr Broker To ACK
     * @param ackIndex Ack Index
     */
    boolean append(List<TracePoint> tracePoints, String brokerAddr, long ackIndex);

    /**
     * Trace Point get method
     * @param brokerAddr Broker To ACK
     * @param ackIndex Ack Index
     */
    List<TracePoint> getAndRemoveTracePoints(String brokerAddr, long ackIndex);

    /**
     * Waits a bounded time for queued trace points to be handed off.
     */
    void waitForFlush();

    public void shutdown();
}
