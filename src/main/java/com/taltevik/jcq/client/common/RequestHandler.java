/*
 * Receives broker-initiated requests on the client side and routes pushed messages to the
 * subscribe consumer they target. One instance is built eagerly, and its constructor registers it
 * with the remoting wrapper for the push request code, so the class must be loaded before pushes
 * can reach it. Client instances add and remove themselves by instance id. processRequest decodes
 * each push and hands its messages, ack index and broker group id to the matching
 * SubscribeConsumer.
 */
package com.taltevik.jcq.client.common;

import com.taltevik.jcq.client.consumer.SubscribeConsumer;
import com.taltevik.jcq.common.utils.CommunicationUtils;
import com.taltevik.jcq.communication.core.ChannelWrapper;
import com.taltevik.jcq.communication.portal.CommunicationRequestHandler;
import com.taltevik.jcq.communication.protocol.ICommunicationUnit;
import com.taltevik.jcq.protocol.ProtocolSerializer;
import com.taltevik.jcq.protocol.RequestCode;
import com.taltevik.jcq.protocol.broker.PushMessageRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * to receive Request from broker and process requesterHandler, etc.pushMessage
 * each clientInstance should trigger an registration to register itself to RequestHandler.
 */
public class RequestHandler implements CommunicationRequestHandler {

    private static final Logger logger = LoggerFactory.getLogger(RequestHandler.class);

    private final RemotingApiWrapper remotingApiWrapper = RemotingApiWrapper.getInstance();

    /**
     * Built during class initialization, after logger. The constructor can use remotingApiWrapper
     * because instance fields are set before a constructor body runs.
     */
    private static final RequestHandler instance = new RequestHandler();

    // all instances related to this consumer. consumerId --> SubscribeConsumer/PullConsumer/etc
    ConcurrentMap<String, ClientInstance> clientInstances = new ConcurrentHashMap<>();

    private RequestHandler() {
        registerRequestCode2Processor();
    }


    public static RequestHandler getInstance() {
        return instance;
    }

    @Override
    public ICommunicationUnit processRequest(ChannelWrapper channelWrapper, ICommunicationUnit communicationUnit) throws Exception {
        String sourceAddress = CommunicationUtils.parseChannelRemoteAddr(channelWrapper.getChannel());
        if (logger.isDebugEnabled()) {
            logger.debug("got request code:{} from address:{}",
                    RequestCode.getName(communicationUnit.getCode()), sourceAddress);
        }
        // Only PUSH_MESSAGE is handled. Any other code is logged at debug level and otherwise
        // ignored.
        switch (communicationUnit.getCode()) {
            case RequestCode.PUSH_MESSAGE:
                handlePushMessage(communicationUnit);
                break;
            default: // do nothing
        }

        return null;    // return null for a request
    }

    @Override
    public boolean rejectRequest() {
        return false;
    }

    /**
     * Keyed by instance id, so a push is delivered only if the consumerId in the push equals this
     * id. A second registration with the same id replaces the first.
     */
    public void registerClientInstance(ClientInstance clientInstance) {
        this.clientInstances.put(clientInstance.getInstanceId(), clientInstance);
    }

    public void unregisterClientInstance(ClientInstance clientInstance) {
        this.clientInstances.remove(clientInstance.getInstanceId());
    }

    private void registerRequestCode2Processor() {
        Map<Short, ExecutorService> map = new HashMap<>();
        // PUSH_MESSAGE is the only code in the map, so it is the only request routed to this
        // handler through this registration.
        map.put(RequestCode.PUSH_MESSAGE, null);
        remotingApiWrapper.registerRequestCode2Processor(map, this);
    }

    private void handlePushMessage(ICommunicationUnit communicationUnit) {
        PushMessageRequest pushMessageRequest = ProtocolSerializer.decode(communicationUnit.getData(), PushMessageRequest.class);
        String consumerId = pushMessageRequest.getConsumerId();
        ClientInstance clientInstance = clientInstances.get(consumerId);
        // Unknown consumer ids and non-subscribe instances, such as a pull consumer, are dropped
        // with a warning. Nothing is sent back, since processRequest returns null either way.
        if (clientInstance == null) {
            logger.warn("requestHandler not have consumer:{} registered, cannot handle push request:{}", consumerId, pushMessageRequest);
            return;
        }
        if (!(clientInstance instanceof SubscribeConsumer)) {
            logger.warn("clientInstance:{} is not instanceof SubscribeConsumer, cannot handle push request:{}", consumerId, pushMessageRequest);
            return;
        }
        ((SubscribeConsumer) clientInstance).receiveMessages(pushMessageRequest.getMessages(), pushMessageRequest.getAckIndex(),
                pushMessageRequest.getBrokerGroupId());
    }

}
