/*
 * Stand-in for the meta server and the broker of the message queue. Neither real server can be
 * had here, so this small program plays both for tests and local tries: one broker group, all
 * state in memory, no persistence and no replication. It speaks the library's own protocol
 * (DefaultEncoder/DefaultDecoder, CommunicationUnit, ProtocolSerializer and the request and
 * response classes) and computes every reply from the request and its stored state.
 */
package com.taltevik.jcq.stubs;

import com.taltevik.jcq.common.broker.Broker;
import com.taltevik.jcq.common.client.ClientInstanceType;
import com.taltevik.jcq.common.client.ClientType;
import com.taltevik.jcq.common.constants.Constants;
import com.taltevik.jcq.common.constants.MessageConstants;
import com.taltevik.jcq.common.consumer.ConsumeFromWhere;
import com.taltevik.jcq.common.filter.FilterExpression;
import com.taltevik.jcq.common.filter.TagFilter;
import com.taltevik.jcq.common.message.AckAction;
import com.taltevik.jcq.common.queue.Queue;
import com.taltevik.jcq.common.topic.TopicPermission;
import com.taltevik.jcq.common.topic.TopicRouteInfoV2;
import com.taltevik.jcq.common.topic.TopicType;
import com.taltevik.jcq.common.utils.StringUtils;
import com.taltevik.jcq.communication.core.DefaultDecoder;
import com.taltevik.jcq.communication.core.DefaultEncoder;
import com.taltevik.jcq.communication.protocol.CommunicationResponseType;
import com.taltevik.jcq.communication.protocol.CommunicationType;
import com.taltevik.jcq.communication.protocol.CommunicationUnit;
import com.taltevik.jcq.communication.protocol.CommunicationUnitUtils;
import com.taltevik.jcq.protocol.Message;
import com.taltevik.jcq.protocol.MessageUtils;
import com.taltevik.jcq.protocol.ProtocolSerializer;
import com.taltevik.jcq.protocol.Request;
import com.taltevik.jcq.protocol.RequestCode;
import com.taltevik.jcq.protocol.Response;
import com.taltevik.jcq.protocol.ResponseCode;
import com.taltevik.jcq.protocol.broker.PushMessageRequest;
import com.taltevik.jcq.protocol.client.AckMessageRequest;
import com.taltevik.jcq.protocol.client.ConnectBrokerRequest;
import com.taltevik.jcq.protocol.client.GetTopicRouteInfoRequestV2;
import com.taltevik.jcq.protocol.client.GetTopicRouteInfoResponseV2;
import com.taltevik.jcq.protocol.client.GetTraceTopicRouteInfoRequest;
import com.taltevik.jcq.protocol.client.GetTraceTopicRouteInfoResponse;
import com.taltevik.jcq.protocol.client.PullMessageRequest;
import com.taltevik.jcq.protocol.client.PullMessageResponse;
import com.taltevik.jcq.protocol.client.SendMessageRequest;
import com.taltevik.jcq.protocol.client.SendMessageResponse;
import com.taltevik.jcq.protocol.client.SubscribeTopicRequest;
import com.taltevik.jcq.protocol.client.UnregisterClientRequest;
import com.taltevik.jcq.protocol.client.UnsubscribeTopicRequest;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.AttributeKey;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandInServer {

    private static final Logger logger = LoggerFactory.getLogger(StandInServer.class);

    private static final String BROKER_GROUP_ID = "broker-group-0";

    private static final AttributeKey<Set<String>> TRUSTED_ACCESS_KEYS = AttributeKey.valueOf("trustedAccessKeys");

    private final String host;
    private final int metaServerPort;
    private final int brokerPort;
    private final String tenantId;
    private final String traceTopic;
    private final int brokerMaxMsgLen;
    private final Map<String, String> users = new HashMap<>();
    private final Map<String, Integer> topicQueueNums = new HashMap<>();
    private final Map<String, TopicType> topicTypes = new HashMap<>();

    // All state below is guarded by this server instance.
    /** topic@queueId -> stored messages; a message's offset is its index. */
    private final Map<String, List<Message>> queues = new HashMap<>();
    /** group@topic@queueId -> offset of the next message to deliver. */
    private final Map<String, Integer> positions = new HashMap<>();
    /** group@topic@queueId -> messages of failed acks, delivered again before new ones. */
    private final Map<String, Deque<Message>> redeliveries = new HashMap<>();
    /** ackIndex -> messages delivered under it and waiting for the ack. */
    private final Map<Long, Delivery> deliveries = new HashMap<>();
    /** group@topic@queueId -> the one consumer the queue is pushed to, the latest to subscribe it. */
    private final Map<String, Subscription> subscriptions = new LinkedHashMap<>();
    /** group@topic@queueId keys with a push waiting for its ack; a queue gets one push at a time. */
    private final Set<String> pushing = new HashSet<>();
    /** topic -> client id -> kind ("PRODUCER" or "CONSUMER@group"). */
    private final Map<String, Map<String, String>> registeredClients = new HashMap<>();
    private long nextAckIndex = 1;

    private EventLoopGroup eventLoopGroup;
    private Channel metaServerChannel;
    private Channel brokerChannel;

    public StandInServer(Properties settings) {
        this.host = settings.getProperty("host", "127.0.0.1");
        this.metaServerPort = Integer.parseInt(settings.getProperty("metaServer.port"));
        this.brokerPort = Integer.parseInt(settings.getProperty("broker.port"));
        this.tenantId = settings.getProperty("tenantId");
        this.traceTopic = settings.getProperty("traceTopic");
        this.brokerMaxMsgLen = Integer.parseInt(settings.getProperty("broker.maxMsgLen"));
        for (String name : settings.stringPropertyNames()) {
            if (name.startsWith("user.")) {
                users.put(name.substring("user.".length()), settings.getProperty(name));
            } else if (name.startsWith("topic.")) {
                String[] queueNumAndType = settings.getProperty(name).split(",");
                topicQueueNums.put(name.substring("topic.".length()), Integer.parseInt(queueNumAndType[0].trim()));
                topicTypes.put(name.substring("topic.".length()), TopicType.valueOf(queueNumAndType[1].trim()));
            }
        }
    }

    /**
     * Starts the stand-in with the settings file given as the first argument, and keeps it up
     * until the process is stopped.
     */
    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream inputStream = new FileInputStream(args.length > 0 ? args[0] : "stubs/stand-in.properties")) {
            settings.load(inputStream);
        }
        StandInServer server = new StandInServer(settings);
        server.start();
        logger.info("stand-in meta server at {}, broker at {}", server.getMetaServerAddress(), server.getBrokerAddress());
        server.metaServerChannel.closeFuture().sync();
    }

    /**
     * Binds both ports; a port of 0 takes a free one.
     */
    public void start() throws InterruptedException {
        eventLoopGroup = new NioEventLoopGroup(2);
        metaServerChannel = bind(metaServerPort, true);
        brokerChannel = bind(brokerPort, false);
    }

    public void shutdown() {
        eventLoopGroup.shutdownGracefully();
    }

    public String getMetaServerAddress() {
        return host + Constants.IP_PORT_SEPARATOR + ((InetSocketAddress) metaServerChannel.localAddress()).getPort();
    }

    public String getBrokerAddress() {
        return host + Constants.IP_PORT_SEPARATOR + ((InetSocketAddress) brokerChannel.localAddress()).getPort();
    }

    private Channel bind(int port, final boolean isMetaServer) throws InterruptedException {
        return new ServerBootstrap().group(eventLoopGroup).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new DefaultEncoder(), new DefaultDecoder(), new UnitHandler(isMetaServer));
                    }
                }).bind(host, port).sync().channel();
    }

    private class UnitHandler extends SimpleChannelInboundHandler<CommunicationUnit> {

        private final boolean isMetaServer;

        UnitHandler(boolean isMetaServer) {
            this.isMetaServer = isMetaServer;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, CommunicationUnit unit) throws Exception {
            if (!CommunicationType.isRequest(unit.getCommunicationType().getCode())) {
                return;
            }
            Response response = unit.getCode() == RequestCode.HEART_BEAT ? null
                    : isMetaServer ? handleMetaServerRequest(unit) : handleBrokerRequest(ctx.channel(), unit);
            if (unit.getCommunicationType() == CommunicationType.ONE_WAY_REQUEST) {
                return;
            }
            CommunicationUnit responseUnit = CommunicationUnitUtils.createResponseCommunicationUnit(unit.getRequestNumber(),
                    CommunicationResponseType.SUCCESS.getCode(), CommunicationType.getResponseByRequest(unit.getCommunicationType()));
            responseUnit.setClientType(isMetaServer ? ClientType.MANAGER : ClientType.BROKER);
            responseUnit.setData(ProtocolSerializer.encode(response));
            ctx.writeAndFlush(responseUnit);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            if (!isMetaServer) {
                dropChannel(ctx.channel());
            }
        }
    }

    private Response handleMetaServerRequest(CommunicationUnit unit) throws Exception {
        switch (unit.getCode()) {
            case RequestCode.GET_TOPIC_ROUTE_INFO_V2:
                return getTopicRoute(ProtocolSerializer.decode(unit.getData(), GetTopicRouteInfoRequestV2.class));
            case RequestCode.GET_TRACE_TOPIC_ROUTE_INFO:
                return getTraceTopicRoute(ProtocolSerializer.decode(unit.getData(), GetTraceTopicRouteInfoRequest.class));
            case RequestCode.UNREGISTER_CLIENT:
                return unregister(ProtocolSerializer.decode(unit.getData(), UnregisterClientRequest.class));
            default:
                return error(new Response(), ResponseCode.UNSUPPORT_MESSAGE, "request code " + unit.getCode());
        }
    }

    private Response handleBrokerRequest(Channel channel, CommunicationUnit unit) throws Exception {
        if (unit.getCode() == RequestCode.CONNECT_BROKER) {
            Request request = ProtocolSerializer.decode(unit.getData(), ConnectBrokerRequest.class);
            Response response = authenticate(request, new Response(request.getRequestId()));
            if (response.success()) {
                synchronized (this) {
                    channel.attr(TRUSTED_ACCESS_KEYS).setIfAbsent(new HashSet<String>());
                    channel.attr(TRUSTED_ACCESS_KEYS).get().add(request.getAccessKey());
                }
            }
            return response;
        }
        Request request = decodeBrokerRequest(unit);
        if (request == null) {
            return error(new Response(), ResponseCode.UNSUPPORT_MESSAGE, "request code " + unit.getCode());
        }
        synchronized (this) {
            Set<String> trustedAccessKeys = channel.attr(TRUSTED_ACCESS_KEYS).get();
            if (trustedAccessKeys == null || !trustedAccessKeys.contains(request.getAccessKey())) {
                return error(new Response(request.getRequestId()), ResponseCode.CONNECT_BROKER_FIRST, "connect broker first");
            }
            switch (unit.getCode()) {
                case RequestCode.SEND_MESSAGE:
                    return send((SendMessageRequest) request);
                case RequestCode.PULL_MESSAGE:
                    return pull((PullMessageRequest) request);
                case RequestCode.ACK_MESSAGE:
                    return ack((AckMessageRequest) request);
                case RequestCode.SUBSCRIBE_TOPIC:
                    return subscribe(channel, (SubscribeTopicRequest) request);
                default:
                    return unsubscribe((UnsubscribeTopicRequest) request);
            }
        }
    }

    private Request decodeBrokerRequest(CommunicationUnit unit) {
        switch (unit.getCode()) {
            case RequestCode.SEND_MESSAGE:
                return ProtocolSerializer.decode(unit.getData(), SendMessageRequest.class);
            case RequestCode.PULL_MESSAGE:
                return ProtocolSerializer.decode(unit.getData(), PullMessageRequest.class);
            case RequestCode.ACK_MESSAGE:
                return ProtocolSerializer.decode(unit.getData(), AckMessageRequest.class);
            case RequestCode.SUBSCRIBE_TOPIC:
                return ProtocolSerializer.decode(unit.getData(), SubscribeTopicRequest.class);
            case RequestCode.UNSUBSCRIBE_TOPIC:
                return ProtocolSerializer.decode(unit.getData(), UnsubscribeTopicRequest.class);
            default:
                return null;
        }
    }

    /**
     * Checks the access key and the signature, and leaves the response as it is when both hold.
     */
    private <T extends Response> T authenticate(Request request, T response) throws Exception {
        String secretKey = users.get(request.getAccessKey());
        if (secretKey == null) {
            return error(response, ResponseCode.USER_NOT_FOUND, "user not found: " + request.getAccessKey());
        }
        if (!request.auth(secretKey)) {
            return error(response, ResponseCode.SIGNATURE_NOT_CORRECT, "signature not correct");
        }
        return response;
    }

    private static <T extends Response> T error(T response, short responseCode, String remark) {
        response.setResponseCode(responseCode);
        response.setRemark(remark);
        return response;
    }

    // ---------------- meta server ----------------

    private Response getTopicRoute(GetTopicRouteInfoRequestV2 request) throws Exception {
        GetTopicRouteInfoResponseV2 response = authenticate(request, new GetTopicRouteInfoResponseV2(request.getRequestId()));
        if (!response.success()) {
            return response;
        }
        // Unknown topics are left out of the answer; the client reports them itself.
        List<String> topics = new ArrayList<>();
        for (String topic : request.getTopics()) {
            if (topicQueueNums.containsKey(topic)) {
                topics.add(topic);
            }
        }
        String kind = request.getClientInstanceType() == ClientInstanceType.CONSUMER
                ? ClientInstanceType.CONSUMER + Constants.KEY_SEPARATOR + request.getConsumerGroupId()
                : String.valueOf(request.getClientInstanceType());
        Map<String, List<String>> clientMaps = new HashMap<>();
        Map<String, TopicType> topicTypeMap = new HashMap<>();
        synchronized (this) {
            for (String topic : topics) {
                Map<String, String> clients = registeredClients.get(topic);
                if (clients == null) {
                    clients = new HashMap<>();
                    registeredClients.put(topic, clients);
                }
                clients.put(request.getClientId(), kind);
                List<String> sameKindClients = new ArrayList<>();
                for (Map.Entry<String, String> entry : clients.entrySet()) {
                    if (entry.getValue().equals(kind)) {
                        sameKindClients.add(entry.getKey());
                    }
                }
                clientMaps.put(topic, sameKindClients);
                topicTypeMap.put(topic, topicTypes.get(topic));
            }
        }
        response.setTopicRouteInfos(topics.isEmpty() ? Collections.<TopicRouteInfoV2>emptyList() : Collections.singletonList(route(topics)));
        response.setClientMaps(clientMaps);
        response.setTopicTypeMap(topicTypeMap);
        response.getProperties().put(Constants.ROUTE_PROPERTY_BROKER_MAX_MSG_LEN, String.valueOf(brokerMaxMsgLen));
        return response;
    }

    private Response getTraceTopicRoute(GetTraceTopicRouteInfoRequest request) throws Exception {
        GetTraceTopicRouteInfoResponse response = authenticate(request, new GetTraceTopicRouteInfoResponse(request.getRequestId()));
        if (response.success()) {
            response.setTenantId(tenantId);
            response.setTopicRouteInfos(Collections.singletonList(route(Collections.singletonList(traceTopic))));
        }
        return response;
    }

    private TopicRouteInfoV2 route(List<String> topics) {
        TopicRouteInfoV2 route = new TopicRouteInfoV2();
        route.setBroker(new Broker(BROKER_GROUP_ID, BROKER_GROUP_ID + "-0", getBrokerAddress(), getBrokerAddress()));
        Map<String, List<Queue>> topicQueues = new HashMap<>();
        for (String topic : topics) {
            List<Queue> queueList = new ArrayList<>();
            for (int queueId = 0; queueId < topicQueueNums.get(topic); queueId++) {
                queueList.add(new Queue(queueId, TopicPermission.PUBSUB, 0));
            }
            topicQueues.put(topic, queueList);
        }
        route.setQueues(topicQueues);
        return route;
    }

    private Response unregister(UnregisterClientRequest request) throws Exception {
        Response response = authenticate(request, new Response(request.getRequestId()));
        if (response.success()) {
            synchronized (this) {
                for (Map<String, String> clients : registeredClients.values()) {
                    clients.remove(request.getClientId());
                }
            }
        }
        return response;
    }

    // ---------------- broker ----------------

    private Response send(SendMessageRequest request) {
        SendMessageResponse response = new SendMessageResponse(request.getRequestId());
        List<Message> queue = queue(request.getTopic(), request.getQueueId());
        if (queue == null) {
            return error(response, ResponseCode.QUEUE_NOT_EXIST, "no queue " + request.getQueueId() + " of topic " + request.getTopic());
        }
        for (Message message : request.getMessages()) {
            if (message.getBody() == null || message.getBody().length > brokerMaxMsgLen) {
                return error(response, ResponseCode.MESSAGE_INVALID, "message body is empty or longer than " + brokerMaxMsgLen);
            }
        }
        List<String> messageIds = new ArrayList<>();
        for (Message message : request.getMessages()) {
            if (StringUtils.isEmpty(message.getMessageId())) {
                MessageUtils.internalSetMessageId(message, UUID.randomUUID().toString());
            }
            message.setTopic(request.getTopic());
            message.setQueueId(request.getQueueId());
            queue.add(message);
            messageIds.add(message.getMessageId());
        }
        response.setMessageIds(messageIds);
        pushAll();
        return response;
    }

    private Response pull(PullMessageRequest request) {
        PullMessageResponse response = new PullMessageResponse(request.getRequestId());
        response.setBrokerGroupId(BROKER_GROUP_ID);
        String key = consumeKey(request.getConsumerGroupId(), request.getTopic(), request.getQueueId());
        if (!startPosition(key, request.getTopic(), request.getQueueId(), request.getConsumeFromWhere())) {
            return error(response, ResponseCode.QUEUE_NOT_EXIST, "no queue " + request.getQueueId() + " of topic " + request.getTopic());
        }
        List<Message> messages = take(key, request.getTopic(), request.getQueueId(), request.getFilterExpression(), request.getMaxPullNums());
        response.setMessages(messages);
        if (!messages.isEmpty()) {
            response.setAckIndex(deliver(key, messages, null));
        }
        return response;
    }

    private Response ack(AckMessageRequest request) {
        Response response = new Response(request.getRequestId());
        Delivery delivery = deliveries.remove(request.getAckIndex());
        if (delivery == null) {
            return error(response, ResponseCode.ACK_FAILED, "unknown ackIndex " + request.getAckIndex());
        }
        settle(delivery, request.getAckAction());
        pushAll();
        return response;
    }

    private Response subscribe(Channel channel, SubscribeTopicRequest request) {
        Response response = new Response(request.getRequestId());
        for (Integer queueId : request.getQueueIds()) {
            String key = consumeKey(request.getConsumerGroupId(), request.getTopic(), queueId);
            if (!startPosition(key, request.getTopic(), queueId, request.getConsumeFromWhere())) {
                return error(response, ResponseCode.QUEUE_NOT_EXIST, "no queue " + queueId + " of topic " + request.getTopic());
            }
            subscriptions.put(key, new Subscription(request, queueId, channel));
        }
        pushAll();
        return response;
    }

    private Response unsubscribe(UnsubscribeTopicRequest request) {
        for (Integer queueId : request.getQueueIds()) {
            String key = consumeKey(request.getConsumerGroupId(), request.getTopic(), queueId);
            Subscription subscription = subscriptions.get(key);
            if (subscription != null && subscription.consumerId.equals(request.getConsumerId())) {
                subscriptions.remove(key);
            }
        }
        return new Response(request.getRequestId());
    }

    /**
     * SUCCESS and DISCARD settle the delivery; CONSUME_FAILED and RESEND queue its messages to be
     * delivered again, with their retry count raised.
     */
    private void settle(Delivery delivery, AckAction ackAction) {
        if (delivery.channel != null) {
            pushing.remove(delivery.key);
        }
        if (ackAction == AckAction.CONSUME_FAILED || ackAction == AckAction.RESEND) {
            Deque<Message> redelivery = redeliveries.get(delivery.key);
            if (redelivery == null) {
                redelivery = new ArrayDeque<>();
                redeliveries.put(delivery.key, redelivery);
            }
            for (int i = delivery.messages.size() - 1; i >= 0; i--) {
                Message message = delivery.messages.get(i);
                String retryTimes = message.getProperties().get(MessageConstants.PROPERTY_RETRY_TIMES);
                message.getProperties().put(MessageConstants.PROPERTY_RETRY_TIMES,
                        String.valueOf(retryTimes == null ? 1 : Integer.parseInt(retryTimes) + 1));
                redelivery.addFirst(message);
            }
        }
    }

    /**
     * Sends every subscribed queue that has fitting messages and no unacked push its next batch.
     */
    private void pushAll() {
        for (Map.Entry<String, Subscription> entry : subscriptions.entrySet()) {
            Subscription subscription = entry.getValue();
            if (pushing.contains(entry.getKey()) || !subscription.channel.isActive()) {
                continue;
            }
            List<Message> messages = take(entry.getKey(), subscription.topic, subscription.queueId,
                    subscription.filterExpression, subscription.maxPushNums);
            if (messages.isEmpty()) {
                continue;
            }
            PushMessageRequest pushMessageRequest = new PushMessageRequest();
            pushMessageRequest.setConsumerId(subscription.consumerId);
            pushMessageRequest.setMessages(messages);
            pushMessageRequest.setAckIndex(deliver(entry.getKey(), messages, subscription.channel));
            pushMessageRequest.setBrokerGroupId(BROKER_GROUP_ID);
            pushing.add(entry.getKey());
            CommunicationUnit unit = CommunicationUnitUtils.createRequestCommunicationUnit(RequestCode.PUSH_MESSAGE,
                    ClientType.BROKER, CommunicationType.ONE_WAY_REQUEST);
            unit.setData(ProtocolSerializer.encode(pushMessageRequest));
            subscription.channel.writeAndFlush(unit);
        }
    }

    /**
     * A closed consumer channel loses its subscriptions, and its unacked pushes go back to be
     * delivered again.
     */
    private synchronized void dropChannel(Channel channel) {
        subscriptions.values().removeIf(subscription -> subscription.channel == channel);
        for (Iterator<Delivery> iterator = deliveries.values().iterator(); iterator.hasNext(); ) {
            Delivery delivery = iterator.next();
            if (delivery.channel == channel) {
                iterator.remove();
                settle(delivery, AckAction.RESEND);
            }
        }
        pushAll();
    }

    private long deliver(String key, List<Message> messages, Channel pushChannel) {
        long ackIndex = nextAckIndex++;
        deliveries.put(ackIndex, new Delivery(key, messages, pushChannel));
        return ackIndex;
    }

    /**
     * Up to max messages for the group: first those to deliver again, then stored ones from the
     * group's position whose TAGS fit the filter; those that do not fit are passed over for good.
     */
    private List<Message> take(String key, String topic, int queueId, FilterExpression filterExpression, int max) {
        List<Message> messages = new ArrayList<>();
        Deque<Message> redelivery = redeliveries.get(key);
        while (redelivery != null && !redelivery.isEmpty() && messages.size() < max) {
            messages.add(redelivery.poll());
        }
        List<Message> queue = queue(topic, queueId);
        TagFilter tagFilter = new TagFilter(filterExpression == null ? null : filterExpression.getExpression());
        int position = positions.get(key);
        while (position < queue.size() && messages.size() < max) {
            Message message = queue.get(position++);
            if (tagFilter.fitFor(message.getProperties().get(MessageConstants.PROPERTY_TAGS))) {
                messages.add(copy(message));
            }
        }
        positions.put(key, position);
        return messages;
    }

    /**
     * Sets the group's position on first contact, HEAD or TAIL; false if there is no such queue.
     */
    private boolean startPosition(String key, String topic, int queueId, ConsumeFromWhere consumeFromWhere) {
        List<Message> queue = queue(topic, queueId);
        if (queue == null) {
            return false;
        }
        if (!positions.containsKey(key)) {
            positions.put(key, consumeFromWhere == ConsumeFromWhere.TAIL ? queue.size() : 0);
        }
        return true;
    }

    private List<Message> queue(String topic, int queueId) {
        Integer queueNum = topicQueueNums.get(topic);
        if (queueNum == null || queueId < 0 || queueId >= queueNum) {
            return null;
        }
        String key = topic + Constants.KEY_SEPARATOR + queueId;
        List<Message> queue = queues.get(key);
        if (queue == null) {
            queue = new ArrayList<>();
            queues.put(key, queue);
        }
        return queue;
    }

    private static String consumeKey(String consumerGroupId, String topic, int queueId) {
        return consumerGroupId + Constants.KEY_SEPARATOR + topic + Constants.KEY_SEPARATOR + queueId;
    }

    /**
     * Each delivery gets its own copy, so a retry count raised for one group stays in that group.
     */
    private static Message copy(Message message) {
        Message copy = new Message();
        copy.setTopic(message.getTopic());
        copy.setBody(message.getBody());
        copy.setQueueId(message.getQueueId());
        copy.setCompressType(message.getCompressType());
        copy.setProperties(new HashMap<>(message.getProperties()));
        MessageUtils.internalSetMessageId(copy, message.getMessageId());
        return copy;
    }

    private static class Delivery {
        final String key;
        final List<Message> messages;
        /** The consumer channel of a push; null for a pull. */
        final Channel channel;

        Delivery(String key, List<Message> messages, Channel channel) {
            this.key = key;
            this.messages = messages;
            this.channel = channel;
        }
    }

    private static class Subscription {
        final String consumerId;
        final String topic;
        final int queueId;
        final FilterExpression filterExpression;
        final int maxPushNums;
        final Channel channel;

        Subscription(SubscribeTopicRequest request, int queueId, Channel channel) {
            this.consumerId = request.getConsumerId();
            this.topic = request.getTopic();
            this.queueId = queueId;
            this.filterExpression = request.getFilterExpression();
            this.maxPushNums = Math.max(1, request.getMaxPushNums());
            this.channel = channel;
        }
    }
}
