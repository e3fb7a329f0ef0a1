/*
 * Transaction states, each stored as a byte from 0 to 3 that valueOf(byte) maps back to its
 * constant.
 */
package com.taltevik.jcq.common.msg.attribute;

public enum TransactionStatus {
    TRANSACTION_NONE((byte) 0x00),
    TRANSACTION_PREPARE((byte) 0x01),
    TRANSACTION_COMMIT((byte) 0x02),
    TRANSACTION_ROLLBACK((byte) 0x03);

    private byte status;

    TransactionStatus(byte status) {
        this.status = status;
    }

    public byte getValue() {
        return status;
    }

    /**
     * Switches on the byte instead of scanning: 2 yields TRANSACTION_COMMIT, while any byte
     * outside 0 to 3, negatives included, throws IllegalArgumentException instead of returning
     * null.
     */
    public static TransactionStatus valueOf(byte status) {
        switch (status) {
            case 0:
                return TRANSACTION_NONE;
            case 1:
                return TRANSACTION_PREPARE;
            case 2:
                return TRANSACTION_COMMIT;
            case 3:
                return TRANSACTION_ROLLBACK;
            default:
                throw new IllegalArgumentException("the statue " + status + " for Transaction is not defined ");
        }
    }
}
