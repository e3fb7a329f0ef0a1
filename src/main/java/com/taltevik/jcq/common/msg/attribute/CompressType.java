/*
 * Compression types with a one-byte value that fromValue converts back to the constant.
 */
package com.taltevik.jcq.common.msg.attribute;

public enum CompressType {
    NONE((byte) 0x00), ZIP((byte) 0x01);

    private byte value;

    public byte getValue() {
        return value;
    }

    CompressType(byte value) {
        this.value = value;
    }

    /**
     * Accepts only 0 or 1; any other byte, e.g. 2, throws IllegalArgumentException.
     */
    public static CompressType fromValue(byte value) {

        switch (value) {
            case 0:
                return NONE;

            case 1:
                return ZIP;

            default:
                throw new IllegalArgumentException("the value " + value + " for CompressType is not defined ");
        }
        
    }
}
