/*
 * Converts trace points to comma-separated lines and back. Each line starts with the trace type's
 * byte code and ends with the version code, with a fixed field order per type in between. Parsing
 * picks the type from the first segment, checks the segment count and reads the fields after
 * businessId by their offsets from the end. Because of this, commas inside businessId only
 * lengthen the line, and the parser joins those segments back together. Empty input, an unknown
 * type or too few segments yield null.
 */
package com.taltevik.jcq.common.trace;

import com.taltevik.jcq.common.utils.StringUtils;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceStringHelper {

  private static final Logger logger = LoggerFactory.getLogger(TraceStringHelper.class.getName());

  public static String getTraceStringFromTracePoint(TracePoint tracePoint) {
    if (tracePoint == null) {
      return null;
    }
    StringBuilder stringBuilder = new StringBuilder();
    switch (tracePoint.getTraceType()) {
      case PRODUCE:
        // PRODUCE writes 12 fields, and the parser's PRODUCE offsets assume this order, so a field
        // moved here must be moved there too.
        stringBuilder.append(TraceType.PRODUCE.getCode()).append(",")
            .append(tracePoint.getMessageId()).append(",")
            .append(tracePoint.getBusinessId()).append(",")
            .append(tracePoint.getClientAddress()).append(",")
            .append(tracePoint.getRequestId()).append(",")
            .append(tracePoint.getTopic()).append(",")
            .append(tracePoint.getQueueId()).append(",")
            .append(tracePoint.isSuccess()).append(",")
            .append(tracePoint.getTimeStamp()).append(",")
            .append(tracePoint.getCostTime()).append(",")
            .append(tracePoint.getDelayTime()).append(",")
            .append(tracePoint.getVersion().getCode());
        break;
      case BEFORE_CONSUME:
        stringBuilder.append(TraceType.BEFORE_CONSUME.getCode()).append(",")
            .append(tracePoint.getMessageId()).append(",")
            .append(tracePoint.getBusinessId()).append(",")
            .append(tracePoint.getClientAddress()).append(",")
            .append(tracePoint.getRequestId()).append(",")
            .append(tracePoint.getTenantId()).append(",")
            .append(tracePoint.getConsumerGroupId()).append(",")
            .append(tracePoint.getRetryTimes()).append(",")
            .append(tracePoint.getTimeStamp()).append(",")
            .append(tracePoint.getVersion().getCode());

        break;
      case AFTER_CONSUME:
        // AFTER_CONSUME puts timeStamp fourth, right after businessId, which is why the parser
        // reads it at len - 9 and takes clientAddress at len - 8.
        stringBuilder.append(TraceType.AFTER_CONSUME.getCode()).append(",")
            .append(tracePoint.getMessageId()).append(",")
            .append(tracePoint.getBusinessId()).append(",")
            .append(tracePoint.getTimeStamp()).append(",")
            .append(tracePoint.getClientAddress()).append(",")
            .append(tracePoint.getRequestId()).append(",")
            .append(tracePoint.isSuccess()).append(",")
            .append(tracePoint.getTenantId()).append(",")
            .append(tracePoint.getConsumerGroupId()).append(",")
            .append(tracePoint.getRetryTimes()).append(",")
            .append(tracePoint.getCostTime()).append(",")
            .append(tracePoint.getVersion().getCode());
        break;
      default:
        break;
    }
    return stringBuilder.toString();
  }

  public static TracePoint getTracePointFromTraceString(String traceString) {

    if (StringUtils.isEmpty(traceString)) {
      return null;
    }

    // The -1 limit keeps trailing empty segments, so "a,b,," gives 4 segments rather than 2, and a
    // short count means fields are really missing.
    String[] segments = traceString.split(",", -1);

    if (segments.length < 1) {
      return null;
    }

    TracePoint tracePoint = new TracePoint();
    int len = segments.length;

    // Matches the first segment against the decimal text of each code, so "0" is PRODUCE, "1"
    // BEFORE_CONSUME and "2" AFTER_CONSUME.
    if (segments[0].equals(String.valueOf(TraceType.PRODUCE.getCode()))) {

      if (len < 12) {
        return null;
      }
      // Extra segments are only logged, because offsets from the end keep the later fields
      // aligned; with 13 segments clientAddress comes from index 4.
      if (len > 12) {
        logger.warn("Unexpected trace string: {}, segments length: {}, maybe businessId contains TAG_SEPARATOR_REG.",
            traceString, len);
      }

      tracePoint.setTraceType(TraceType.PRODUCE);
      tracePoint.setClientAddress(segments[len - 9]);
      tracePoint.setRequestId(segments[len - 8]);
      tracePoint.setTopic(segments[len - 7]);
      tracePoint.setQueueId(Integer.parseInt(segments[len - 6]));
      // parseBoolean yields true only for "true" in any letter case. Non-numeric text in the int
      // or long fields throws NumberFormatException, which this method does not catch.
      tracePoint.setSuccess(Boolean.parseBoolean(segments[len - 5]));
      tracePoint.setTimeStamp(Long.parseLong(segments[len - 4]));
      tracePoint.setCostTime(Integer.parseInt(segments[len - 3]));
      tracePoint.setDelayTime(Integer.parseInt(segments[len - 2]));

    } else if (segments[0].equals(String.valueOf(TraceType.BEFORE_CONSUME.getCode()))) {

      if (len < 10) {
        return null;
      }
      if (len > 10) {
        logger.warn("Unexpected trace string: {}, segments length: {}, maybe businessId contains TAG_SEPARATOR_REG.",
            traceString, len);
      }

      tracePoint.setTraceType(TraceType.BEFORE_CONSUME);
      tracePoint.setClientAddress(segments[len - 7]);
      tracePoint.setRequestId(segments[len - 6]);
      tracePoint.setTenantId(segments[len - 5]);
      tracePoint.setConsumerGroupId(segments[len - 4]);
      tracePoint.setRetryTimes(Integer.parseInt(segments[len - 3]));
      tracePoint.setTimeStamp(Long.parseLong(segments[len - 2]));

    } else if (segments[0].equals(String.valueOf(TraceType.AFTER_CONSUME.getCode()))) {
      // Both 11 and 12 segments are accepted. 11 means the line has no timeStamp field, which then
      // stays at the 0 set below, and longer lines are not logged here.
      if (segments.length < 11) {
        return null;
      }
      tracePoint.setTimeStamp(0);
      tracePoint.setTraceType(TraceType.AFTER_CONSUME);
      tracePoint.setClientAddress(segments[len - 8]);
      tracePoint.setRequestId(segments[len - 7]);
      tracePoint.setSuccess(Boolean.parseBoolean(segments[len - 6]));
      tracePoint.setTenantId(segments[len - 5]);
      tracePoint.setConsumerGroupId(segments[len - 4]);
      tracePoint.setRetryTimes(Integer.parseInt(segments[len - 3]));
      tracePoint.setCostTime(Integer.parseInt(segments[len - 2]));

      if (segments.length >= 12) {
        tracePoint.setTimeStamp(Long.parseLong(segments[len - 9]));
      }
    } else {
      return null;
    }

    // businessId is every segment from index 2 up to the field after it, clientAddress or, in an
    // AFTER_CONSUME line with a timestamp, the timestamp. That field is found by its position from
    // the end, not by its text, so commas inside businessId survive and equal texts elsewhere in
    // the line do not matter. For example, "0,m1,a,b,addr,..." gives "a,b".
    tracePoint.setMessageId(segments[1]);
    // Each branch gives 3 at its minimum length (10, 11 or 12), so a businessId without commas is
    // just segment 2.
    int fieldAfterBusinessId = tracePoint.getTraceType() == TraceType.BEFORE_CONSUME ? len - 7
        : tracePoint.getTraceType() == TraceType.AFTER_CONSUME && len < 12 ? len - 8 : len - 9;
    // copyOfRange excludes the end index, and an empty businessId segment comes back as the empty
    // string.
    tracePoint.setBusinessId(String.join(",", Arrays.copyOfRange(segments, 2, fieldAfterBusinessId)));
    return tracePoint;
  }


}
