/*
 * Implements a pull-style consumer that fetches messages from a broker queue and acknowledges
 * them, in either blocking or callback form. Each public method checks its callback if it has one,
 * then hands off to commonPull or commonAck. Those two check that the consumer is running and that
 * the arguments are valid, resolve a QueueRouteInfo, build a request and send it through
 * remotingApiWrapper. The sync path returns the broker response, while the async path wraps the
 * caller's callback and returns null. When message tracing is on, pulls record before-consume
 * trace points and acks record after-consume trace points.
 */
package com.taltevik.jcq.client.consumer.impl;

import com.taltevik.jcq.client.Exception.ClientException;
import com.taltevik.jcq.client.Exception.ClientExceptionCode;
import com.taltevik.jcq.client.consumer.AsyncAckCallback;
import com.taltevik.jcq.client.consumer.AsyncPullCallback;
import com.taltevik.jcq.client.consumer.ConsumerConfig;
import com.taltevik.jcq.client.consumer.PullConsumer;
import com.taltevik.jcq.common.filter.FilterExpression;
import com.taltevik.jcq.common.message.AckAction;
import com.taltevik.jcq.common.queue.QueueRouteInfo;
import com.taltevik.jcq.common.service.ServiceState;
import com.taltevik.jcq.common.trace.TracePoint;
import com.taltevik.jcq.common.utils.StringUtils;
import com.taltevik.jcq.protocol.client.AckMessageRequest;
import com.taltevik.jcq.protocol.client.AckMessageResponse;
import com.taltevik.jcq.protocol.client.PullMessageRequest;
import com.taltevik.jcq.protocol.client.PullMessageResponse;

import java.util.List;

/**
 * The fields state, queueSelector, remotingApiWrapper, consumerGroupId, consumerConfig and logger,
 * and the trace and decompression helpers used below, are not declared here and come from
 * DefaultConsumerImpl.
 */
public class DefaultPullConsumerImpl extends DefaultConsumerImpl implements PullConsumer {


    /**
     * Adds no state of its own, so all setup and credential handling happens in the superclass
     * constructor.
     */
    public DefaultPullConsumerImpl(String accessKey, String secretKey, String consumerId, ConsumerConfig consumerConfig)
            throws ClientException {
        super(accessKey, secretKey, consumerId, consumerConfig);
    }

    @Override
    public PullMessageResponse pullMessage(String topic, FilterExpression filterExpression) throws ClientException {
        // A count of 0 fails the count > 0 test in commonPull, so the batch size falls back to the
        // configured recommended size, and queueId -1 lets selectQueue choose the queue.
        return commonPull(topic,filterExpression,true,null, 0,-1);
    }

    @Override
    public PullMessageResponse pullMessage(String topic, FilterExpression filterExpression, int count) throws ClientException {
        // The count is only a cap request: with a recommended size of 32, a count of 10 pulls up
        // to 10, while 50 or -5 both become 32.
        return commonPull(topic,filterExpression,true,null, count,-1);
    }

    @Override
    public PullMessageResponse pullMessageFromQueue(String topic, FilterExpression filterExpression, int queueId) throws ClientException {
        // Only a non-negative queueId pins the queue; a negative one silently falls back to
        // selectQueue instead of failing.
        return commonPull(topic,filterExpression,true,null, 0,queueId);
    }

    @Override
    public void pullMessageAsync(String topic, FilterExpression filterExpression, AsyncPullCallback callback)
            throws ClientException {
        // The callback is checked here because commonPull only uses it inside the async wrapper,
        // so a null would otherwise surface only when a response arrived.
        if (null == callback) {
            throw new ClientException("asyncPullCallback is null", ClientExceptionCode.INVALID_PARAMETER.getCode());
        }
        // The return value is ignored because the async branch of commonPull always returns null;
        // results arrive through the callback.
        commonPull(topic, filterExpression, false, callback, 0,-1);
    }


    @Override
    public AckMessageResponse ackMessage(String topic,long ackIndex, AckAction ackAction, int queueId) throws ClientException {
        // Blocks until the broker replies and returns that response; a failed send propagates as
        // ClientException after a failed trace point is recorded.
        return commonAck(topic,ackIndex, ackAction,null, true, queueId);
    }

    @Override
    public void ackMessageAsync(String topic,long ackIndex, AckAction ackAction, AsyncAckCallback callback, int queueId)
            throws ClientException {
        // Rejected up front for the same reason as in pullMessageAsync: the wrapper calls the
        // callback only later.
        if (null == callback) {
            throw new ClientException("asyncAckCallback is null", ClientExceptionCode.INVALID_PARAMETER.getCode());
        }
        commonAck(topic,ackIndex,ackAction,callback,false, queueId);
    }

    private AckMessageResponse commonAck(String topic,
                                         final long ackIndex,
                                         final AckAction ackAction,
                                         final AsyncAckCallback callback, boolean isSync, int queueId) throws ClientException{
        // Checks run in a fixed order, state first, so a stopped consumer reports its state even
        // when the arguments are also bad.
        if (state != ServiceState.RUNNING) {
            throw new ClientException(
                    String.format("consumer:[%s] is not running, cannot ack message", consumerId),
                    ClientExceptionCode.OPERATION_NOT_SUPPORTED_BY_CURRENT_CLIENT_STATE.getCode());
        }
        if (StringUtils.isEmpty(topic)) {
            throw new ClientException("topic is empty",
                    ClientExceptionCode.INVALID_PARAMETER.getCode());
        }
        if (null == ackAction) {
            throw new ClientException("ackAction is null",
                    ClientExceptionCode.INVALID_PARAMETER.getCode());
        }
        // Zero is an accepted ackIndex; only negative values are rejected.
        if (ackIndex < 0) {
            throw new ClientException(
                    String.format("ackIndex:[%d] is invalid",ackIndex),
                    ClientExceptionCode.INVALID_PARAMETER.getCode());
        }
        if (queueId < 0) {
            throw new ClientException(
                    String.format("queueId:[%d] is invalid",queueId),
                    ClientExceptionCode.INVALID_PARAMETER.getCode());
        }
        // Unlike a pull, an ack never picks a queue itself, and a missing route or empty address
        // is reported as INVALID_PARAMETER rather than NOT_FOUND_QUEUE.
        QueueRouteInfo queueRouteInfo = queueSelector.getQueue(topic,queueId);
        if (queueRouteInfo == null || StringUtils.isEmpty(queueRouteInfo.getAddress())) {
            throw new ClientException(
                    String.format("cannot find broker with queueId:[%d]",queueId),
                    ClientExceptionCode.INVALID_PARAMETER.getCode());
        }
        final String brokerAddress = queueRouteInfo.getAddress();
        // The request carries no queueId; the queue only decides which broker address the ack is
        // sent to.
        final AckMessageRequest ackMessageRequest = new AckMessageRequest();
        ackMessageRequest.setTopic(topic);
        ackMessageRequest.setAckAction(ackAction);
        ackMessageRequest.setAckIndex(ackIndex);
        ackMessageRequest.setConsumerGroupId(consumerGroupId);
        AckMessageResponse ackMessageResponse = null;
        if (isSync) {
            try {
                ackMessageResponse = remotingApiWrapper.sync(this, brokerAddress, ackMessageRequest, AckMessageResponse.class);
                // The trace records success only when the action was SUCCESS and the broker
                // reported success; for example, a non-SUCCESS ack that the broker accepts is
                // still traced as false.
                if (isMessageTraceOn() && ackMessageResponse != null) {
                    completeAndAppendAfterConsumeTracePoints(ackMessageResponse,
                            brokerAddress, ackIndex,
                            (ackAction == AckAction.SUCCESS && ackMessageResponse.success()));
                }
            } catch (ClientException ex) {
                // A new response holding only the request id lets the failed ack be traced under
                // the same request before the exception is rethrown to the caller.
                if (isMessageTraceOn()) {
                    AckMessageResponse response = new AckMessageResponse();
                    response.setRequestId(ackMessageRequest.getRequestId());
                    completeAndAppendAfterConsumeTracePoints(response, brokerAddress,
                            ackIndex, false);
                }
                throw ex;
            }
        }
        else {
            remotingApiWrapper.async(this, brokerAddress, ackMessageRequest, new AsyncAckCallback() {
                // Captured when the wrapper is built so onException can tag its trace with the
                // request id without needing a response.
                String requestId = ackMessageRequest.getRequestId();

                @Override
                public void onResponse(AckMessageResponse response) {
                    // The caller's callback runs first; if it throws, the trace step after it is
                    // skipped.
                    callback.onResponse(response);
                    if (isMessageTraceOn() && response != null) {
                        completeAndAppendAfterConsumeTracePoints(response, brokerAddress,
                                ackIndex, (ackAction == AckAction.SUCCESS && response.success()));
                    }
                }

                @Override
                public void onException(Throwable throwable) {
                    callback.onException(throwable);
                    // No broker response exists on failure, so one is built from the saved request
                    // id to record the ack as unsuccessful.
                    AckMessageResponse response = new AckMessageResponse();
                    response.setRequestId(requestId);
                    completeAndAppendAfterConsumeTracePoints(response, brokerAddress,
                            ackIndex, false);
                }
            }, AckMessageResponse.class);
        }
        logger.info("ackIndex: {}, ackAction: {}, queueId: {} ackMessage to broker: {} done.", ackIndex, ackAction.name(), queueId, brokerAddress);
        // Null on the async path, where the outcome is delivered through the callback.
        return ackMessageResponse;
    }

    private PullMessageResponse commonPull(String topic,
                                           FilterExpression filterExpression, boolean isSync,
                                           final AsyncPullCallback callback, int count, int queueId) throws ClientException {
        if (state != ServiceState.RUNNING) {
            throw new ClientException(
                    String.format("consumer:[%s] is not running, cannot pull message", consumerId),
                    ClientExceptionCode.OPERATION_NOT_SUPPORTED_BY_CURRENT_CLIENT_STATE.getCode());
        }
        if (StringUtils.isEmpty(topic)) {
            throw new ClientException("topic is empty",
                    ClientExceptionCode.INVALID_PARAMETER.getCode());
        }
        checkFilterExpression(filterExpression);
        QueueRouteInfo queueRouteInfo = null;
        // A non-negative queueId pins the queue; a negative one lets selectQueue choose the queue.
        if (queueId >= 0) {
            queueRouteInfo = queueSelector.getQueue(topic,queueId);
            if (queueRouteInfo == null) {
                throw new ClientException(
                        String.format("pull message failed, cannot find queue with queueId:%d for topic:%s", queueId, topic),
                        ClientExceptionCode.NOT_FOUND_QUEUE.getCode());
            }
        }
        else {
            queueRouteInfo = selectQueue(topic);
            if (queueRouteInfo == null) {
                throw new ClientException(
                        String.format("pull message failed, cannot find queue for topic:%s", topic),
                        ClientExceptionCode.NOT_FOUND_QUEUE.getCode());
            }
        }
        final PullMessageRequest pullMessageRequest = new PullMessageRequest();
        // Taken from the resolved route rather than the argument, so the queue chosen by
        // selectQueue is the one sent.
        pullMessageRequest.setQueueId(queueRouteInfo.getQueueId());
        pullMessageRequest.setTopic(topic);
        pullMessageRequest.setConsumerGroupId(consumerGroupId);
        pullMessageRequest.setConsumerId(consumerId);
        pullMessageRequest.setConsumeFromWhere(consumerConfig.getDefaultConsumePosition());
        // Uses count only when 1 <= count <= recommended size; otherwise it sends the recommended
        // size, so with 32 configured a count of 0 or 100 sends 32.
        pullMessageRequest.setMaxPullNums(count > 0 && count <= consumerConfig.getRecommendedBatchSizePerPush() ?
                count : consumerConfig.getRecommendedBatchSizePerPush());
        pullMessageRequest.setFilterExpression(filterExpression);

        PullMessageResponse pullMessageResponse = null;
        final String brokerAddress = queueRouteInfo.getAddress();
        if (isSync) {
            pullMessageResponse = remotingApiWrapper.sync(this, brokerAddress, pullMessageRequest, PullMessageResponse.class);
            // On this path trace points are built from the messages before decompression, whereas
            // the async path decompresses first and traces afterwards.
            if (isMessageTraceOn() && pullMessageResponse != null) {
                List<TracePoint> beforeConsumeTracePoints = getTracePoints(pullMessageResponse.getMessages());
                completeAndAppendBeforeConsumeTracePoints(beforeConsumeTracePoints, brokerAddress, pullMessageResponse,
                        pullMessageResponse.getAckIndex());
            }
            tryDecompressMessages(pullMessageResponse.getMessages());
        }
        else {
            remotingApiWrapper.async(this, queueRouteInfo.getAddress(), pullMessageRequest, new AsyncPullCallback() {
                @Override
                public void onResponse(PullMessageResponse response) {
                    // A ClientException from decompression or tracing goes to the caller's
                    // onException instead of onResponse, so the caller gets exactly one of the two
                    // for this response.
                    try {
                        tryDecompressMessages(response.getMessages());
                        if (isMessageTraceOn()) {
                            List<TracePoint> beforeConsumeTracePoints = getTracePoints(response.getMessages());
                            completeAndAppendBeforeConsumeTracePoints(beforeConsumeTracePoints, brokerAddress, response,
                                    response.getAckIndex());
                        }
                        callback.onResponse(response);
                    } catch (ClientException ex) {
                        callback.onException(ex);
                    }
                }

                @Override
                public void onException(Throwable throwable) {
                    // Transport failures are forwarded unchanged; nothing is traced for a failed
                    // pull.
                    callback.onException(throwable);
                }
            }, PullMessageResponse.class);
        }
        // Logged for both modes, so on the async path it follows the handoff to remotingApiWrapper
        // rather than the arrival of messages.
        logger.debug("{} pull message finished, {}", isSync ? "sync" : "async", pullMessageRequest);
        // Null on the async path; callers of the async form must use the callback for results.
        return pullMessageResponse;
    }


}
