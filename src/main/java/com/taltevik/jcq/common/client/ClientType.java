/*
 * Client kinds, each with a distinct one-byte code that valueOf(byte) maps back to its constant.
 */
package com.taltevik.jcq.common.client;

public enum ClientType {
    UNKNOWN((byte) 0x00),
    HTTP((byte) 0x01),
    JAVA((byte) 0x02),
    C((byte) 0x03),
    CPP((byte) 0x04),
    GO((byte) 0x05),
    BROKER((byte) 0x06),
    MANAGER((byte) 0x07),
    STORE((byte) 0x08);

    private byte code;

    ClientType(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    /**
     * Overloads the enum's name-based valueOf with a linear scan over values(); a byte matching no
     * constant, e.g. 0x09, yields null rather than an exception.
     */
    public static ClientType valueOf(byte code) {
        for (ClientType clientType : ClientType.values()) {
            if (clientType.getCode() == code) {
                return clientType;
            }
        }
        return null;
    }
}
