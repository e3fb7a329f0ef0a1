/*
 * Contract for a client instance. It covers start and shutdown, its config, queue selector, trace
 * dispatcher and credentials. It also covers trace hooks: getTracePoints builds points from a list
 * of messages, and completeAndAppendTracePoints completes them from a response.
 */
package com.taltevik.jcq.client.common;

import com.taltevik.jcq.client.Exception.ClientException;
import com.taltevik.jcq.client.trace.TraceDispatcher;
import com.taltevik.jcq.common.trace.TracePoint;
import com.taltevik.jcq.protocol.Message;
import com.taltevik.jcq.protocol.Response;

import java.util.List;

public interface ClientInstance {

    String getInstanceId();

    ClientConfig getClientConfig();

    void start() throws ClientException;

    QueueSelector getQueueSelector();

    TraceDispatcher getTraceDispatcher();

    List<TracePoint> getTracePoints(List<Message> messages);

    void completeAndAppendTracePoints(List<TracePoint> tracePoints, Response response);

    boolean isMessageTraceOn();

    boolean isTraceProducer();

    void shutdown() throws ClientException;

    String getAccessKey();
    String getSecretKey();
}
