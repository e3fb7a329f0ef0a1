package com.taltevik.jcq.sdk;

import com.taltevik.jcq.client.Exception.ClientException;

/**
 * Start and stop contract shared by Consumer and PullConsumer.
 */
public interface LifeCycle {

    /**
     * start producer or consumer
     *
     * @throws ClientException
     */
    void start() throws ClientException;

    /**
     * shutdown producer or consumer
     *
     * @throws ClientException
     */
    void shutdown() throws ClientException;
}
