/*
 * Implements the producer: every public send overload funnels into commonSend, differing only in
 * the message list, the communication type (sync, async or one-way), the callback, the timeout and
 * the target queue. commonSend checks that the client is RUNNING, validates and stamps the
 * messages, picks a queue route, checks body sizes, assigns the queue id, builds trace points,
 * compresses large bodies and hands a SendMessageRequest to the inherited remotingApiWrapper. Only
 * the sync path returns a response; async results reach the caller's callback, and async and
 * one-way sends return null. The caller's Message objects are changed in place along the way
 * (message id, queue id, body and compress type).
 */
package com.taltevik.jcq.client.producer.impl;

import com.taltevik.jcq.client.Exception.ClientException;
import com.taltevik.jcq.client.Exception.ClientExceptionCode;
import com.taltevik.jcq.client.common.AbstractClient;
import com.taltevik.jcq.client.common.ClientConfig;
import com.taltevik.jcq.client.producer.AsyncSendCallback;
import com.taltevik.jcq.client.producer.Producer;
import com.taltevik.jcq.client.producer.ProducerConfig;
import com.taltevik.jcq.client.trace.DefaultTraceDispatcherImpl;
import com.taltevik.jcq.common.constants.Constants;
import com.taltevik.jcq.common.constants.MessageConstants;
import com.taltevik.jcq.common.msg.attribute.CompressType;
import com.taltevik.jcq.common.queue.QueueRouteInfo;
import com.taltevik.jcq.common.service.ServiceState;
import com.taltevik.jcq.common.trace.TracePoint;
import com.taltevik.jcq.common.trace.TraceType;
import com.taltevik.jcq.common.utils.StringUtils;
import com.taltevik.jcq.common.utils.SystemClock;
import com.taltevik.jcq.common.utils.ZipUtils;
import com.taltevik.jcq.communication.protocol.CommunicationType;
import com.taltevik.jcq.protocol.Message;
import com.taltevik.jcq.protocol.MessageUtils;
import com.taltevik.jcq.protocol.Response;
import com.taltevik.jcq.protocol.client.SendMessageRequest;
import com.taltevik.jcq.protocol.client.SendMessageResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;

/**
 * default producer implementation
 */
public class DefaultProducerImpl extends AbstractClient implements Producer {

    /**
     * producer id
     */
    private String producerId;
    /**
     * producer config
     */
    private ProducerConfig producerConfig;

    /**
     * Stores the keys, id and config as given; ProducerFactory passes trimmed keys and a config
     * that has already been validated.
     */
    public DefaultProducerImpl(String accessKey, String secretKey, String producerId, ProducerConfig producerConfig)
            throws ClientException {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.producerId = producerId;
        this.producerConfig = producerConfig;

        if (producerConfig.isMessageTraceOn()) {
            // The trace dispatcher is created only here and only when tracing is on;
            // completeAndAppendTracePoints returns before using it when tracing is off.
            traceDispatcher = new DefaultTraceDispatcherImpl(this);
        }
    }

    @Override
    public String getProducerId() {
        return producerId;
    }

    /**
     * The producer id doubles as the client instance id.
     */
    @Override
    public String getInstanceId() {
        return producerId;
    }

    @Override
    public ProducerConfig getProducerConfig() {
        return producerConfig;
    }

    /**
     * Returns the same ProducerConfig object as the base-class config, so inherited settings such
     * as the send timeout and the trace flag are read from it.
     */
    @Override
    public ClientConfig getClientConfig() {
        return producerConfig;
    }

    @Override
    public SendMessageResponse sendMessage(Message message) throws ClientException {
        // Arrays.asList wraps the single message in a fixed-size one-element list; queueId -1 lets
        // commonSend choose the queue, and the config send timeout is passed explicitly.
        return this.commonSend(
                Arrays.asList(message),
                CommunicationType.SYNC_REQUEST,
                null,
                producerConfig.getSendTimeout(),
                -1);
    }

    @Override
    public SendMessageResponse sendMessage(Message message, long timeout) throws ClientException {
        // A non-positive timeout is replaced inside commonSend by the config send timeout, e.g. 0
        // becomes getSendTimeout().
        return this.commonSend(
                Arrays.asList(message),
                CommunicationType.SYNC_REQUEST,
                null,
                timeout,
                -1);
    }

    @Override
    public SendMessageResponse sendMessage(Message message, long timeout, int queueId) throws ClientException {
        // A queueId of 0 or more targets that exact queue; any negative value falls back to the
        // selector's choice.
        return this.commonSend(
                Arrays.asList(message),
                CommunicationType.SYNC_REQUEST,
                null,
                timeout,
                queueId);
    }

    @Override
    public void sendMessageAsync(Message message, AsyncSendCallback asyncSendCallback) throws ClientException {
        // Returns nothing: the outcome reaches the caller only through asyncSendCallback.
        this.commonSend(
                Arrays.asList(message),
                CommunicationType.ASYNC_REQUEST,
                asyncSendCallback,
                producerConfig.getSendTimeout(),
                -1);
    }


    @Override
    public void sendMessageAsync(Message message, AsyncSendCallback asyncSendCallback, long timeout) throws ClientException {
        this.commonSend(
                Arrays.asList(message),
                CommunicationType.ASYNC_REQUEST,
                asyncSendCallback,
                timeout,
                -1);
    }

    @Override
    public void sendMessageAsync(Message message, AsyncSendCallback asyncSendCallback, long timeout, int queueId) throws ClientException {
        this.commonSend(
                Arrays.asList(message),
                CommunicationType.ASYNC_REQUEST,
                asyncSendCallback,
                timeout,
                queueId);
    }

    @Override
    public void sendMessageOneway(Message message) throws ClientException {
        // One-way sends get no response; commonSend returns null and the timeout goes unused on
        // this path.
        this.commonSend(
                Arrays.asList(message),
                CommunicationType.ONE_WAY_REQUEST,
                null,
                producerConfig.getSendTimeout(),
                -1);
    }

    @Override
    public SendMessageResponse sendMessage(List<Message> messages) throws ClientException {
        // The caller's list is passed through as is, so its size and topics are checked by
        // checkMessages; e.g. 33 messages fail against the default batch limit of 32.
        return this.commonSend(
                messages,
                CommunicationType.SYNC_REQUEST,
                null,
                producerConfig.getSendTimeout(),
                -1);
    }

    @Override
    public SendMessageResponse sendMessage(List<Message> messages, long timeout) throws ClientException {
        return this.commonSend(
                messages,
                CommunicationType.SYNC_REQUEST,
                null,
                timeout,
                -1);
    }

    @Override
    public SendMessageResponse sendMessage(List<Message> messages, long timeout, int queueId) throws ClientException {
        return this.commonSend(
                messages,
                CommunicationType.SYNC_REQUEST,
                null,
                timeout,
                queueId);
    }

    @Override
    public void sendMessageAsync(List<Message> messages, AsyncSendCallback asyncSendCallback) throws ClientException {
        this.commonSend(
                messages,
                CommunicationType.ASYNC_REQUEST,
                asyncSendCallback,
                producerConfig.getSendTimeout(),
                -1);
    }

    @Override
    public void sendMessageAsync(List<Message> messages, AsyncSendCallback asyncSendCallback, long timeout) throws ClientException {
        this.commonSend(
                messages,
                CommunicationType.ASYNC_REQUEST,
                asyncSendCallback,
                timeout,
                -1);
    }

    @Override
    public void sendMessageAsync(List<Message> messages, AsyncSendCallback asyncSendCallback, long timeout, int queueId) throws ClientException {
        this.commonSend(
                messages,
                CommunicationType.ASYNC_REQUEST,
                asyncSendCallback,
                timeout,
                queueId);
    }

    @Override
    public void sendMessageOneway(List<Message> messages) throws ClientException {
        this.commonSend(
                messages,
                CommunicationType.ONE_WAY_REQUEST,
                null,
                producerConfig.getSendTimeout(),
                -1);
    }

    /**
     * Empty hooks: the producer adds no steps of its own before start or shutdown.
     */
    @Override
    protected void doBeforeStart() throws ClientException {

    }

    @Override
    protected void doBeforeShutdown() {

    }

    // check messages
    private void checkMessages(List<Message> messages) throws ClientException {

        // A null or empty list fails here with MESSAGE_EMPTY, which guarantees that commonSend can
        // safely read messages.get(0) afterwards.
        if (messages == null || messages.isEmpty()) {
            throw new ClientException("messages is empty", ClientExceptionCode.MESSAGE_EMPTY.getCode());
        }
        // The limit is inclusive: with the default of 32, exactly 32 messages pass and 33 throw
        // MESSAGE_BATCH_SIZE_EXCEEDED.
        if (messages.size() > producerConfig.getMaxMsgNumsPerBatch()) {
            throw new ClientException(
                    String.format("messages size [%d] is bigger than batch message threshold [%d]",
                            messages.size(),
                            this.producerConfig.getMaxMsgNumsPerBatch()),
                    ClientExceptionCode.MESSAGE_BATCH_SIZE_EXCEEDED.getCode());
        }

        // ensure all the messages are of the same topic
        String uniqueTopic = "";
        // Messages are checked in order and the first failure is thrown, so messages earlier in
        // the list may already have been given a message id.
        for (Message message : messages) {

            if (message == null) {
                throw new ClientException("message is null", ClientExceptionCode.MESSAGE_EMPTY.getCode());
            }
            if (StringUtils.isEmpty(message.getTopic())) {
                throw new ClientException("message topic is empty", ClientExceptionCode.MESSAGE_TOPIC_EMPTY.getCode());
            }
            // The empty string means no topic has been seen yet; empty topics are rejected just
            // above, so it never clashes with a real topic. For topics a, a, b the third message
            // throws.
            if (!uniqueTopic.equals(message.getTopic())) {
                if (uniqueTopic.equals("")) {
                    uniqueTopic = message.getTopic();
                } else {
                    throw new ClientException("topic is not unique in this batch send", ClientExceptionCode.MESSAGE_TOPIC_NOT_UNIQUE_IN_BATCH.getCode());
                }
            }
            // Null and zero-length bodies both fail, so later steps can read getBody().length
            // without a null check.
            if (message.getBody() == null || message.getBody().length == 0) {
                throw new ClientException("message body is empty", ClientExceptionCode.MESSAGE_BODY_EMPTY.getCode());
            }

            // check businessId
            final String businessId = message.getProperties().get(MessageConstants.PROPERTY_BUSINESS_ID);
            // An absent or empty business id passes; one longer than BUSINESS_LENGTH_LIMIT fails
            // with code OTHER.
            if (!StringUtils.isEmpty(businessId) && businessId.length() > MessageConstants.BUSINESS_LENGTH_LIMIT) {
                throw new ClientException(
                        String.format("message businessId length [%d] too long, should be no more than: [%d].", businessId.length(), MessageConstants.BUSINESS_LENGTH_LIMIT),
                        ClientExceptionCode.OTHER.getCode());
            }

            // supply messageId
            try {
                // Only messages without an id get a random UUID; an id set by the caller is kept.
                // Any failure while setting it is rethrown as a ClientException with code OTHER.
                if (StringUtils.isEmpty(message.getMessageId())) {
                    MessageUtils.internalSetMessageId(message, UUID.randomUUID().toString());
                }
            } catch (Exception e) {
                throw new ClientException("internalSetMessageId error.", ClientExceptionCode.OTHER.getCode());
            }
        }
    }

    // check body size of messages, every message must not exceed the max body size limit
    private void checkMessagesBodySize(List<Message> messages) throws ClientException {

        // The limit is resolved once per batch, from the route properties if present, otherwise
        // from the config.
        final int maxSendMsgBodySize = getMaxMsgBodySize();

        for (Message message : messages) {
            // This compares the uncompressed length, because it runs before tryCompressMessages;
            // with the default limit of 262144 bytes, a 262145-byte body fails even if it would
            // compress well.
            if (message.getBody().length > maxSendMsgBodySize) {
                throw new ClientException(String.format("message size [%d] is bigger than message size threshold [%d]",
                        message.getBody().length,
                        maxSendMsgBodySize), ClientExceptionCode.MESSAGE_SIZE_EXCEEDED.getCode());
            }
        }
    }

    /**
     * common method for all kind of request
     *
     * @param messages
     * @param communicationType
     * @param timeout
     * @return
     * @throws ClientException
     */
    private SendMessageResponse commonSend(List<Message> messages,
                                           CommunicationType communicationType,
                                           AsyncSendCallback asyncSendCallback,
                                           long timeout, int queueId
    ) throws ClientException {

        // check service state
        if (this.state != ServiceState.RUNNING) {
            // Any state other than RUNNING rejects the send before any message is checked or
            // changed.
            throw new ClientException(
                    String.format("producer:[%s] is not running, cannot send message", this.producerId),
                    ClientExceptionCode.OPERATION_NOT_SUPPORTED_BY_CURRENT_CLIENT_STATE.getCode());
        }

        // check messages
        checkMessages(messages);

        // select a queue for send
        final String topic = messages.get(0).getTopic();

        // queue to send to
        QueueRouteInfo queueRouteInfo = null;

        // send message to a specific queue
        if (queueId >= 0) {

            // select a queue for send
            queueRouteInfo = this.queueSelector.getQueue(topic, queueId);
            // A queueId that is unknown for this topic fails with NOT_FOUND_QUEUE instead of
            // falling back to another queue.
            if (queueRouteInfo == null) {
                throw new ClientException(String.format("send message failed, cannot find queue with queueId:%d for topic:%s", queueId, topic),
                        ClientExceptionCode.NOT_FOUND_QUEUE.getCode());
            }
        } else {

            // select a queue for send
            queueRouteInfo = this.selectQueue(topic);
            // Without a specific queue, the inherited selectQueue chooses the route; null means no
            // route exists for the topic.
            if (queueRouteInfo == null) {
                throw new ClientException(String.format("send message failed, cannot find queue for topic:%s", topic),
                        ClientExceptionCode.NOT_FOUND_QUEUE.getCode());
            }
        }

        // check messages size
        checkMessagesBodySize(messages);

        // set queueId
        for (Message message : messages) {
            // The route's queue id is written onto every message before the trace points are
            // built, because each TracePoint reads message.getQueueId().
            message.setQueueId(queueRouteInfo.getQueueId());
        }

        // trace points
        List<TracePoint> tracePoints = new ArrayList<>();
        // tracePoints stays an empty list when tracing is off, so the completion calls later
        // return at once.
        if (isMessageTraceOn()) {
            tracePoints = getTracePoints(messages);
        }

        // compress message body if enabled
        tryCompressMessages(messages);

        // construct the request
        SendMessageRequest sendMessageRequest = new SendMessageRequest();
        // The request takes its topic from the first message and its queue id from the route,
        // which checkMessages and the loop above make equal for all messages.
        sendMessageRequest.setTopic(topic);
        sendMessageRequest.setMessages(messages);
        sendMessageRequest.setMessageType(producerConfig.getMessageType());
        sendMessageRequest.setQueueId(queueRouteInfo.getQueueId());

        // send the request and get response
        SendMessageResponse sendMessageResponse = null;
        // Only SYNC_REQUEST assigns sendMessageResponse; the async and one-way paths leave it
        // null, so those callers get null back.
        switch (communicationType) {
            case ASYNC_REQUEST:
                // tracePoints is reassigned above, so it is not effectively final; it is copied
                // into a final local so the anonymous callback can capture it.
                final List<TracePoint> finalTracePoints = tracePoints;
                // The wrapper receives the route address, the request and a wrapping callback; a
                // timeout of 0 or less is replaced by the config send timeout.
                remotingApiWrapper.async(this, queueRouteInfo.getAddress(), sendMessageRequest,
                        new AsyncSendCallback() {
                            @Override
                            public void onResponse(SendMessageResponse response) {
                                // The caller's callback runs before trace completion, so the
                                // recorded cost time includes the caller's own handling time.
                                asyncSendCallback.onResponse(response);
                                completeAndAppendTracePoints(finalTracePoints, response);
                            }

                            @Override
                            public void onException(Throwable throwable) {
                                // Failures are only forwarded, so a failed async send appends no
                                // trace points.
                                asyncSendCallback.onException(throwable);
                            }
                        }, SendMessageResponse.class, timeout <= 0 ? producerConfig.getSendTimeout() : timeout);

                break;
            case ONE_WAY_REQUEST:
                // The one-way path passes no callback and no timeout.
                remotingApiWrapper.oneway(this, queueRouteInfo.getAddress(), sendMessageRequest);
                break;
            case SYNC_REQUEST:
                // A timeout of 0 or less becomes getSendTimeout(), e.g. -1 uses the configured
                // send timeout.
                sendMessageResponse = remotingApiWrapper.sync(
                        this,
                        queueRouteInfo.getAddress(),
                        sendMessageRequest,
                        SendMessageResponse.class,
                        timeout <= 0 ? producerConfig.getSendTimeout() : timeout);
                break;
            default:
                break;
        }
        // With showInfoLevelSendMsgLog true (the default), every send logs at info level;
        // otherwise it logs at debug level, and only when debug is enabled. For async sends this
        // runs right after remotingApiWrapper.async returns, whether or not the callback has run
        // yet.
        if (producerConfig.getShowInfoLevelSendMsgLog()) {
            logger.info("{} send message finished, topic:{}, requestId:{}, messages number:{}",
                    communicationType.name(), topic, sendMessageRequest.getRequestId(), messages.size());
        } else if (logger.isDebugEnabled()) {
            logger.debug("{} send message finished, topic:{}, requestId:{}, messages number:{}",
                    communicationType.name(), topic, sendMessageRequest.getRequestId(), messages.size());
        }


        // Only the sync path reaches this point with a response; async traces are completed in the
        // callback, and one-way traces are never completed.
        if (isMessageTraceOn() && sendMessageResponse != null) {
            completeAndAppendTracePoints(tracePoints, sendMessageResponse);
        }

        // return response
        return sendMessageResponse;
    }

    // try to compress messages if need
    private void tryCompressMessages(List<Message> messages) {

        // When compression is disabled in the config, every body is sent as is.
        if (!this.producerConfig.isEnableCompress()) {
            return;
        }

        for (Message message : messages) {

            if (message.getBody() == null) {
                continue;
            }

            // if message size reaches threshold, compress it
            if (message.getBody().length >= this.producerConfig.getCompressMessageThreshold()) {
                // The threshold is inclusive: with the default of 4096, a 4096-byte body is
                // compressed and a 4095-byte one is not.
                try {
                    // The body on the caller's Message is replaced before it is marked ZIP; if
                    // compress throws, neither field changes.
                    message.setBody(ZipUtils.compress(message.getBody()));
                    message.setCompressType(CompressType.ZIP);
                } catch (IOException e) {
                    // On IOException the message keeps its original body and compress type, and it
                    // is still sent.
                    logger.warn("got exception:{} when try compressing message body of message:{}", e, message.getMessageId());
                }
            }
        }
    }

    // prefer maxMsgLen in metaServer for a queue route property info
    private int getMaxMsgBodySize() throws ClientException {
        // Starts from the config limit, 262144 bytes by default.
        int maxMsgLen = producerConfig.getMaxMsgSize();
        // 从metaServer新加的路由信息获取maxMsgLen
        ConcurrentMap<String, String> routeProps = queueSelector.getQueueSelectorRouteProperties();
        // A route property that is present and non-empty replaces the config value entirely,
        // whether it is larger or smaller; e.g. a config of 262144 and a property of "1048576"
        // give 1048576.
        if (routeProps != null && !routeProps.isEmpty()) {
            String maxMsgLenStr = routeProps.get(Constants.ROUTE_PROPERTY_BROKER_MAX_MSG_LEN);
            if (maxMsgLenStr != null && !maxMsgLenStr.isEmpty()) {
                try {
                    if (logger.isDebugEnabled()) {
                        logger.debug("maxMsgLen of producerConfig is {}, maxMsgLenStr is {}", maxMsgLen, maxMsgLenStr);
                    }
                    maxMsgLen = Integer.parseInt(maxMsgLenStr);
                } catch (NumberFormatException e) {
                    logger.warn("parse maxMsgLenStr {} to Integer failed", maxMsgLenStr, e);
                    // A non-numeric route property makes every send fail with INVALID_PARAMETER
                    // rather than falling back to the config limit.
                    throw new ClientException("maxMsgLenStr is invalid", ClientExceptionCode.INVALID_PARAMETER.getCode());
                }
            }
        }
        return maxMsgLen;
    }


    /**
     * Builds one PRODUCE trace point per message from its id, topic and queue id, so it must run
     * after checkMessages and the queue id loop. It returns an empty list when tracing is off or
     * the input is null or empty.
     */
    @Override
    public List<TracePoint> getTracePoints(List<Message> messages) {
        List<TracePoint> tracePoints = new ArrayList<>();
        if (!isMessageTraceOn() || messages == null || messages.isEmpty()) {
            return tracePoints;
        }
        for (Message message : messages) {
            TracePoint tracePoint = new TracePoint(message.getMessageId(), message.getTopic(), message.getQueueId());
            // MESSAGE_TYPE
            tracePoint.setMessageType(producerConfig.getMessageType());
            tracePoint.setTraceType(TraceType.PRODUCE);

            // The business id is copied only when its property key is present.
            if (message.getProperties().containsKey(MessageConstants.PROPERTY_BUSINESS_ID)) {
                tracePoint.setBusinessId(message.getProperties().get(MessageConstants.PROPERTY_BUSINESS_ID));
            }
            String delayTimeStr = message.getProperties().get(MessageConstants.PROPERTY_DELAY_TIME);
            // A present delay time is parsed with Long.parseLong; a non-numeric value throws
            // NumberFormatException out of commonSend before the request is built.
            if (!StringUtils.isEmpty(delayTimeStr)) {
                tracePoint.setDelayTime(Long.parseLong(delayTimeStr));
            }
            tracePoints.add(tracePoint);
        }
        return tracePoints;
    }

    /**
     * Stamps every point with the response's request id, its success flag and one shared cost
     * time, then hands the list to the trace dispatcher. It does nothing when tracing is off or
     * the list is null or empty.
     */
    @Override
    public void completeAndAppendTracePoints(List<TracePoint> tracePoints, Response response) {
        if (!isMessageTraceOn() || tracePoints == null || tracePoints.isEmpty()) {
            return;
        }

        // 所有TracePoint的耗时都设置为第一条消息的耗时
        int costTime = (int) (SystemClock.now() - tracePoints.get(0).getTimeStamp());

        // The cost time is the current time minus the first point's timestamp, cast to int; e.g. a
        // first timestamp from 120 ms ago gives 120 for every point in the batch.
        for (TracePoint tracePoint : tracePoints) {
            tracePoint.setRequestId(response.getRequestId());
            tracePoint.setCostTime(costTime);
            tracePoint.setSuccess(response.success());
        }
        traceDispatcher.append(tracePoints);
    }

    /**
     * The trace flag is read from the config on every call rather than cached.
     */
    @Override
    public boolean isMessageTraceOn() {
        return producerConfig.isMessageTraceOn();
    }

    @Override
    public boolean isTraceProducer() {
        return producerConfig.isForTrace();
    }
}
