/*
 * Holds the state shared by the pull and subscribe consumers and the steps both apply to delivered
 * messages. Incoming bodies are restored with tryDecompressMessages, and getTracePoints makes one
 * BEFORE_CONSUME point per message. completeAndAppendBeforeConsumeTracePoints hands those points
 * to the dispatcher under a broker address and ackIndex. When the ack for that pair is done,
 * completeAndAppendAfterConsumeTracePoints takes them back out and appends matching AFTER_CONSUME
 * points. Each trace method returns early while trace is off in the config, before it touches the
 * dispatcher.
 */
package com.taltevik.jcq.client.consumer.impl;

import com.taltevik.jcq.client.Exception.ClientException;
import com.taltevik.jcq.client.Exception.ClientExceptionCode;
import com.taltevik.jcq.client.common.AbstractClient;
import com.taltevik.jcq.client.common.ClientConfig;
import com.taltevik.jcq.client.consumer.Consumer;
import com.taltevik.jcq.client.consumer.ConsumerConfig;
import com.taltevik.jcq.client.trace.DefaultTraceDispatcherImpl;
import com.taltevik.jcq.common.constants.MessageConstants;
import com.taltevik.jcq.common.filter.FilterExpression;
import com.taltevik.jcq.common.msg.attribute.CompressType;
import com.taltevik.jcq.common.trace.TracePoint;
import com.taltevik.jcq.common.trace.TraceType;
import com.taltevik.jcq.common.utils.StringUtils;
import com.taltevik.jcq.common.utils.SystemClock;
import com.taltevik.jcq.common.utils.ZipUtils;
import com.taltevik.jcq.protocol.Message;
import com.taltevik.jcq.protocol.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the pull and subscribe consumers: ids, config, the trace dispatcher when trace is on,
 * body decompression and consumer trace points. BEFORE_CONSUME points are kept by broker address
 * and ackIndex until the ack turns them into AFTER_CONSUME points.
 */
public abstract class DefaultConsumerImpl extends AbstractClient implements Consumer {

    /**
     * One id serves as both the consumer id and the instance id.
     */
    protected String consumerId;

    /**
     * Copied from the config once, so later changes to the config's group id do not change this
     * value.
     */
    protected String consumerGroupId;

    /**
     * Returned both as the consumer config and as the generic client config.
     */
    protected ConsumerConfig consumerConfig;

    /**
     * The keys arrive already trimmed from the factory.
     */
    public DefaultConsumerImpl(String accessKey, String secretKey, String consumerId, ConsumerConfig consumerConfig)
            throws ClientException {
        // accessKey and secretKey are fields of AbstractClient, kept there for use by the shared
        // client code.
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.consumerId = consumerId;
        this.consumerGroupId = consumerConfig.getConsumerGroupId();
        this.consumerConfig = consumerConfig;

        // The trace dispatcher is built only if tracing is on in the config at construction time.
        if (consumerConfig.isMessageTraceOn()) {
            traceDispatcher = new DefaultTraceDispatcherImpl(this);
        }
    }

    @Override
    public String getInstanceId() {
        return consumerId;
    }

    @Override
    public String getConsumerId() {
        return consumerId;
    }

    @Override
    public String getConsumerGroupId() {
        return consumerGroupId;
    }

    @Override
    public ConsumerConfig getConsumerConfig() {
        return consumerConfig;
    }

    @Override
    public ClientConfig getClientConfig() {
        return consumerConfig;
    }

    @Override
    public boolean isMessageTraceOn() {
        // Read from the config on each call instead of cached.
        return consumerConfig.isMessageTraceOn();
    }

    @Override
    public boolean isTraceProducer() {
        return false;
    }

    /**
     * Both lifecycle hooks are no-ops at this level.
     */
    @Override
    protected void doBeforeStart() throws ClientException {

    }

    @Override
    protected void doBeforeShutdown() throws ClientException {

    }

    /**
     * A null filter takes every message; a filter must carry an expression.
     */
    protected void checkFilterExpression(FilterExpression filterExpression) throws ClientException {
        // Only null and "" count as empty, so an expression made only of spaces passes this check.
        if (filterExpression != null && StringUtils.isEmpty(filterExpression.getExpression())) {
            throw new ClientException("filterExpression is empty", ClientExceptionCode.INVALID_PARAMETER.getCode());
        }
    }

    /**
     * Restores ZIP bodies in place, so the listener and the caller see what the producer sent.
     */
    protected void tryDecompressMessages(List<Message> messages) throws ClientException {
        if (messages == null) {
            return;
        }
        for (Message message : messages) {
            // Messages that are not ZIP, or that have no body, are left as they are.
            if (message.getCompressType() != CompressType.ZIP || message.getBody() == null) {
                continue;
            }
            try {
                message.setBody(ZipUtils.decompress(message.getBody()));
                // Resetting to NONE means a second call on the same list does not decompress the
                // body again.
                message.setCompressType(CompressType.NONE);
            } catch (IOException e) {
                // Messages earlier in the list stay decompressed and later ones stay untouched,
                // because the loop stops at the first failure.
                throw new ClientException(String.format("decompress body of message:%s failed", message.getMessageId()), e);
            }
        }
    }

    /**
     * BEFORE_CONSUME points, one per message, stamped now.
     */
    @Override
    public List<TracePoint> getTracePoints(List<Message> messages) {
        List<TracePoint> tracePoints = new ArrayList<>();
        // Returns an empty list rather than null, so callers can always iterate the result.
        if (!isMessageTraceOn() || messages == null || messages.isEmpty()) {
            return tracePoints;
        }
        for (Message message : messages) {
            // The constructor stamps the delivery time, and that time is later used to work out
            // cost.
            TracePoint tracePoint = new TracePoint(message.getMessageId(), message.getTopic(), message.getQueueId());
            tracePoint.setTraceType(TraceType.BEFORE_CONSUME);
            tracePoint.setConsumerGroupId(consumerGroupId);
            tracePoint.setBusinessId(message.getProperties().get(MessageConstants.PROPERTY_BUSINESS_ID));
            String retryTimes = message.getProperties().get(MessageConstants.PROPERTY_RETRY_TIMES);
            // An absent or empty property leaves retryTimes at 0; a value that is not a number
            // makes parseInt throw NumberFormatException out of this method.
            if (!StringUtils.isEmpty(retryTimes)) {
                tracePoint.setRetryTimes(Integer.parseInt(retryTimes));
            }
            tracePoints.add(tracePoint);
        }
        return tracePoints;
    }

    @Override
    public void completeAndAppendTracePoints(List<TracePoint> tracePoints, Response response) {
        if (!isMessageTraceOn() || tracePoints == null || tracePoints.isEmpty()) {
            return;
        }
        for (TracePoint tracePoint : tracePoints) {
            // A null response leaves the request id null on every point.
            tracePoint.setRequestId(response == null ? null : response.getRequestId());
        }
        traceDispatcher.append(tracePoints);
    }

    /**
     * Sends the BEFORE_CONSUME points and keeps them under brokerAddress and ackIndex for the ack.
     * A push has no response, so its points carry no request id.
     */
    @Override
    public void completeAndAppendBeforeConsumeTracePoints(List<TracePoint> tracePoints, String brokerAddress,
                                                          Response response, long ackIndex) {
        if (!isMessageTraceOn() || tracePoints == null || tracePoints.isEmpty()) {
            return;
        }
        for (TracePoint tracePoint : tracePoints) {
            tracePoint.setRequestId(response == null ? null : response.getRequestId());
        }
        traceDispatcher.append(tracePoints, brokerAddress, ackIndex);
    }

    /**
     * Turns the BEFORE_CONSUME points kept under brokerAddress and ackIndex into AFTER_CONSUME
     * points, timed from the delivery to now.
     */
    @Override
    public void completeAndAppendAfterConsumeTracePoints(Response response, String brokerAddress, long ackIndex,
                                                         boolean isConsumeSuccess) {
        if (!isMessageTraceOn()) {
            return;
        }
        // The points are removed as they are read, so a second call for the same broker and
        // ackIndex finds nothing and appends nothing.
        List<TracePoint> beforeConsumeTracePoints = traceDispatcher.getAndRemoveTracePoints(brokerAddress, ackIndex);
        if (beforeConsumeTracePoints == null || beforeConsumeTracePoints.isEmpty()) {
            return;
        }
        // A single reading of the clock is used for every point in the batch, so all costs are
        // measured to the same instant.
        long now = SystemClock.now();
        List<TracePoint> tracePoints = new ArrayList<>();
        for (TracePoint before : beforeConsumeTracePoints) {
            // Each new point gets its own constructor timestamp, which is the ack time, while the
            // ids and retry count are copied from the delivery point.
            TracePoint tracePoint = new TracePoint(before.getMessageId(), before.getTopic(), before.getQueueId());
            tracePoint.setTraceType(TraceType.AFTER_CONSUME);
            tracePoint.setBusinessId(before.getBusinessId());
            tracePoint.setConsumerGroupId(before.getConsumerGroupId());
            tracePoint.setRetryTimes(before.getRetryTimes());
            tracePoint.setRequestId(response == null ? null : response.getRequestId());
            tracePoint.setSuccess(isConsumeSuccess);
            // The cost is the gap from delivery to ack in milliseconds: delivered at 1000 and
            // acked at 1250 gives 250. The cast to int wraps for a gap longer than
            // Integer.MAX_VALUE ms.
            tracePoint.setCostTime((int) (now - before.getTimeStamp()));
            tracePoints.add(tracePoint);
        }
        traceDispatcher.append(tracePoints);
    }
}
