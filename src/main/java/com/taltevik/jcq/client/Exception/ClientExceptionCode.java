/*
 * Numeric error codes for client exceptions, grouped by tens: general (10s), lookup (20s), message
 * checks (30s), communication (40s) and queue id (50s). A static table filled once at class load
 * maps an int code back to its constant.
 */
package com.taltevik.jcq.client.Exception;

import java.util.HashMap;
import java.util.Map;

public enum ClientExceptionCode {
    OTHER(10),
    INVALID_PARAMETER(11),
    OPERATION_NOT_SUPPORTED_BY_CURRENT_CLIENT_STATE(12),

    NOT_FOUND_QUEUE(21),
    NOT_FOUND_BROKER(22),

    MESSAGE_EMPTY(31),
    MESSAGE_BODY_EMPTY(32),
    MESSAGE_TOPIC_EMPTY(33),
    MESSAGE_BATCH_SIZE_EXCEEDED(34),
    MESSAGE_SIZE_EXCEEDED(35),
    MESSAGE_TOPIC_NOT_UNIQUE_IN_BATCH(36),

    COMMUNICATION_TIMEOUT(41),
    COMMUNICATION_OTHER(42),

    QUEUE_ID_INVALID(51); // Queue id is invalid

    private int code;

    ClientExceptionCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Filled only by the static block below, so a constant added to the enum must also be put here
     * or valueOf(int) will not find it.
     */
    private static Map<Integer, ClientExceptionCode> codes = new HashMap<>();

    static {
        codes.put(OTHER.code, OTHER);
        codes.put(INVALID_PARAMETER.code, INVALID_PARAMETER);
        codes.put(OPERATION_NOT_SUPPORTED_BY_CURRENT_CLIENT_STATE.code, OPERATION_NOT_SUPPORTED_BY_CURRENT_CLIENT_STATE);

        codes.put(NOT_FOUND_QUEUE.code, NOT_FOUND_QUEUE);
        codes.put(NOT_FOUND_BROKER.code, NOT_FOUND_BROKER);

        codes.put(MESSAGE_EMPTY.code, MESSAGE_EMPTY);
        codes.put(MESSAGE_BODY_EMPTY.code, MESSAGE_BODY_EMPTY);
        codes.put(MESSAGE_TOPIC_EMPTY.code, MESSAGE_TOPIC_EMPTY);
        codes.put(MESSAGE_BATCH_SIZE_EXCEEDED.code, MESSAGE_BATCH_SIZE_EXCEEDED);
        codes.put(MESSAGE_SIZE_EXCEEDED.code, MESSAGE_SIZE_EXCEEDED);
        codes.put(MESSAGE_TOPIC_NOT_UNIQUE_IN_BATCH.code, MESSAGE_TOPIC_NOT_UNIQUE_IN_BATCH);

        codes.put(COMMUNICATION_TIMEOUT.code, COMMUNICATION_TIMEOUT);
        codes.put(COMMUNICATION_OTHER.code, COMMUNICATION_OTHER);

        codes.put(QUEUE_ID_INVALID.code, QUEUE_ID_INVALID);
    }

    /**
     * Overloads the built-in valueOf(String) and looks the number up in the table; an unregistered
     * code such as 99 gives null rather than an exception.
     */
    public static ClientExceptionCode valueOf(int code) {
        return codes.get(code);
    }
}
