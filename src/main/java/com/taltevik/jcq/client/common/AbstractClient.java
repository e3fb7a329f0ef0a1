/*
 * Shared lifecycle for client instances, driven by a state that moves from CREATE to RUNNING to
 * SHUTDOWN. Building a client adds a reference on the shared remoting wrapper and creates a queue
 * selector bound to this client. Starting checks the config, starts tracing if enabled, registers
 * with the shared request handler, runs the subclass hook, then starts the selector. Shutdown runs
 * roughly in reverse: it stops the selector, runs the hook and unregisters. It then notifies every
 * known broker group address before stopping tracing and the remoting wrapper.
 */
package com.taltevik.jcq.client.common;

import com.taltevik.jcq.client.Exception.ClientException;
import com.taltevik.jcq.client.Exception.ClientExceptionCode;
import com.taltevik.jcq.client.trace.TraceDispatcher;
import com.taltevik.jcq.common.queue.QueueRouteInfo;
import com.taltevik.jcq.common.service.ServiceState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractClient implements ClientInstance {
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Read and written without locking; volatile makes each new state visible to other threads
     * calling start or shutdown.
     */
    protected volatile ServiceState state = ServiceState.CREATE;

    protected final RemotingApiWrapper remotingApiWrapper = RemotingApiWrapper.getInstance();
    protected final QueueSelector queueSelector;
    protected final RequestHandler requestHandler = RequestHandler.getInstance();
    /**
     * Never assigned in this class, so a subclass that enables message tracing must set it before
     * start.
     */
    protected TraceDispatcher traceDispatcher;
    protected String accessKey;
    protected String secretKey;

    public AbstractClient() {
        remotingApiWrapper.addReference();
        queueSelector = new QueueSelector(this);
    }

    @Override
    public void start() throws ClientException {
        // Only CREATE runs the start sequence; if doStart throws, state is still CREATE, so start
        // can be called again.
        switch (state) {
            case CREATE:
                doStart();
                break;
            case RUNNING:
                logger.info("instance {} is already running.", getInstanceId());
                break;
            case SHUTDOWN:
                String msg = String.format("instance [%s] is already shutdown, cannot be started.", getInstanceId());
                logger.warn(msg);
                throw new ClientException(msg, ClientExceptionCode.OPERATION_NOT_SUPPORTED_BY_CURRENT_CLIENT_STATE.getCode());
            default:
                break;
        }
    }

    @Override
    public void shutdown() throws ClientException {
        // From CREATE nothing has been started, so the state jumps straight to SHUTDOWN and any
        // later start throws code 12.
        switch (state) {
        case CREATE:
            state = ServiceState.SHUTDOWN;
            break;
        case RUNNING:
            doShutdown();
            break;
        case SHUTDOWN:
            logger.info("instance {} is already shutdown.", getInstanceId());
            break;
        default:
            break;
        }
    }

    /**
     * Please do not override this method!
     */
    private void doStart() throws ClientException {
        // Config is validated first so a bad setting fails before anything is registered or
        // started.
        checkClientConfig();
        if (isMessageTraceOn()) {
            traceDispatcher.start();
        }
        requestHandler.registerClientInstance(this);

        doBeforeStart();

        queueSelector.start();

        // Set only after every step succeeded, so a failure part way leaves the client not
        // RUNNING.
        state = ServiceState.RUNNING;

        logger.info("instance {} is started successfully.", getInstanceId());
    }

    /**
     * Please do not override this method!
     */
    private void doShutdown() throws ClientException {
        // The selector is stopped first, before the hook and unregistering run.
        queueSelector.shutdown();

        doBeforeShutdown();

        requestHandler.unregisterClientInstance(this);
        // Done while the remoting wrapper is still up, because the notifications are sent through
        // it.
        notifyInstanceDown2Server();
        if (isMessageTraceOn()) {
            traceDispatcher.shutdown();
        }
        remotingApiWrapper.shutdown();

        // If any earlier step throws, this line is skipped and the state stays RUNNING.
        state = ServiceState.SHUTDOWN;

        logger.info("instance {} is shutdown successfully.", getInstanceId());
    }

    protected abstract void doBeforeStart() throws ClientException;
    protected abstract void doBeforeShutdown() throws ClientException;

    protected void checkClientConfig() throws ClientException {
        this.getClientConfig().validate();
    }

    protected void notifyInstanceDown2Server() throws ClientException {
        // Tell every known broker group address that this instance is going down.
        for(String address : queueSelector.getBrokerGroupAddressMap().values()) {
            this.remotingApiWrapper.notifyInstanceDown2Server(this, address);
        }
    }

    /**
     * Delegates to the selector, which picks the queue for the topic.
     */
    protected QueueRouteInfo selectQueue(String topic) throws ClientException {
        return queueSelector.selectQueueByTopic(topic);
    }

    @Override
    public QueueSelector getQueueSelector() {
        return queueSelector;
    }

    @Override
    public TraceDispatcher getTraceDispatcher() {
        return traceDispatcher;
    }

    @Override
    public String getAccessKey() {
        return accessKey;
    }

    @Override
    public String getSecretKey() {
        return secretKey;
    }
}
