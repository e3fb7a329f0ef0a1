/*
 * Client instance roles, each paired with a one-byte code.
 */
package com.taltevik.jcq.common.client;

public enum ClientInstanceType {
    UNKNOWN((byte) 0x00),
    PRODUCER((byte) 0x01),
    CONSUMER((byte) 0x02),
    ADMIN((byte) 0x03);

    private byte code;

    ClientInstanceType(byte code) {
        this.code = code;
    }

    /**
     * True only for PRODUCER or CONSUMER; UNKNOWN, ADMIN and null all give false.
     */
    public static boolean anyExternalType(ClientInstanceType type) {
        return PRODUCER == type || CONSUMER == type;
    }
}
