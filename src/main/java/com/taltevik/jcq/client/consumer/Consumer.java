package com.taltevik.jcq.client.consumer;

import com.taltevik.jcq.client.common.ClientInstance;
import com.taltevik.jcq.common.trace.TracePoint;
import com.taltevik.jcq.protocol.Response;

import java.util.List;

public interface Consumer extends ClientInstance {

    String getConsumerGroupId();

    /**
     * For consumers built by ConsumerFactory, this is the accessKey hash, the group id and a
     * random UUID, joined by '@'.
     */
    String getConsumerId();

    ConsumerConfig getConsumerConfig();

    /**
     * complete property for consume op trace point and append it to points list
     *
     * @param tracePoints To insert the new op trace point
     */
    void completeAndAppendBeforeConsumeTracePoints(List<TracePoint> tracePoints, String topic,
                                                   Response request, long requestStartTime);

    /**
     * The counterpart of completeAndAppendBeforeConsumeTracePoints. isConsumeSuccess records the
     * outcome of consumption.
     */
    void completeAndAppendAfterConsumeTracePoints(Response request, String topic, long requestEndTime,
                                                  boolean isConsumeSuccess);
}
