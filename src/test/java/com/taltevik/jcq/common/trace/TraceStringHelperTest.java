/*
 * Round-trips trace points through TraceStringHelper's string form and back, checking the fields
 * each trace type keeps. The line is comma-separated and read by position, so the business id here
 * contains a comma on purpose to check it is not split into two fields. Lines that are too short
 * or have an unknown type give null.
 */
package com.taltevik.jcq.common.trace;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class TraceStringHelperTest {

    /**
     * Fills every field, so each round trip can check the subset its type keeps.
     */
    private static TracePoint point(TraceType traceType) {
        TracePoint tracePoint = new TracePoint("msg-1", "topic", 3);
        tracePoint.setTraceType(traceType);
        tracePoint.setBusinessId("order,42");
        tracePoint.setClientAddress("10.0.0.1");
        tracePoint.setRequestId("req-1");
        tracePoint.setSuccess(true);
        tracePoint.setCostTime(15);
        tracePoint.setDelayTime(7);
        tracePoint.setTenantId("tenant");
        tracePoint.setConsumerGroupId("group");
        tracePoint.setRetryTimes(2);
        return tracePoint;
    }

    /**
     * Writes the point as a trace string and parses it straight back.
     */
    private static TracePoint roundTrip(TracePoint tracePoint) {
        return TraceStringHelper.getTracePointFromTraceString(TraceStringHelper.getTraceStringFromTracePoint(tracePoint));
    }

    /**
     * Checks the fields that every trace type is expected to keep; the timestamp set when the
     * point was created must survive unchanged.
     */
    private static void assertCommon(TracePoint expected, TracePoint actual) {
        assertEquals(expected.getTraceType(), actual.getTraceType());
        assertEquals("msg-1", actual.getMessageId());
        assertEquals("order,42", actual.getBusinessId());
        assertEquals("10.0.0.1", actual.getClientAddress());
        assertEquals("req-1", actual.getRequestId());
        assertEquals(expected.getTimeStamp(), actual.getTimeStamp());
    }

    @Test
    public void produceRoundTrip() {
        TracePoint expected = point(TraceType.PRODUCE);
        TracePoint actual = roundTrip(expected);
        assertCommon(expected, actual);
        // A PRODUCE point also keeps the topic, queue id, success flag, cost time and delay time.
        assertEquals("topic", actual.getTopic());
        assertEquals(3, actual.getQueueId());
        assertEquals(true, actual.isSuccess());
        assertEquals(15, actual.getCostTime());
        assertEquals(7, actual.getDelayTime());
    }

    @Test
    public void beforeConsumeRoundTrip() {
        TracePoint expected = point(TraceType.BEFORE_CONSUME);
        TracePoint actual = roundTrip(expected);
        assertCommon(expected, actual);
        // A BEFORE_CONSUME point keeps the tenant, consumer group and retry count.
        assertEquals("tenant", actual.getTenantId());
        assertEquals("group", actual.getConsumerGroupId());
        assertEquals(2, actual.getRetryTimes());
    }

    @Test
    public void afterConsumeRoundTrip() {
        TracePoint expected = point(TraceType.AFTER_CONSUME);
        TracePoint actual = roundTrip(expected);
        assertCommon(expected, actual);
        // An AFTER_CONSUME point keeps the success flag, group and cost time.
        assertEquals(true, actual.isSuccess());
        assertEquals("group", actual.getConsumerGroupId());
        assertEquals(15, actual.getCostTime());
    }

    @Test
    public void businessIdIsReadByPositionEvenWhenItsTextRecursLater() {
        // A null businessId and a null clientAddress are both written as "null".
        for (TraceType traceType : TraceType.values()) {
            TracePoint expected = point(traceType);
            expected.setBusinessId(null);
            expected.setClientAddress(null);
            TracePoint actual = roundTrip(expected);
            // The parsed value is the four-letter text "null", not a null reference, and the
            // request id after it is still read from its own position.
            assertEquals("null", actual.getBusinessId());
            assertEquals("null", actual.getClientAddress());
            assertEquals("req-1", actual.getRequestId());
        }
    }

    @Test
    public void shortOrUnknownLinesGiveNull() {
        // Three fields are too few for any type, so parsing gives null.
        assertNull(TraceStringHelper.getTracePointFromTraceString("0,msg-1,b"));
        // Type 9 is not a known type, so the line is refused even though it has enough fields.
        assertNull(TraceStringHelper.getTracePointFromTraceString("9,msg-1,b,c,d,e,f,g,h,i,j,k"));
    }
}
