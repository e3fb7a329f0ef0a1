/*
 * Two broker kinds, each with an integer code; getCode and valueOf(int) convert between them.
 */
package com.taltevik.jcq.common.broker;

/**
 * broker的类型
 *
 */
public enum BrokerType {
    ORDINARY(1),
    TRACE(2);
    int code;

    BrokerType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Any code other than 1 or 2, for example 3, yields null instead of throwing.
     */
    public static BrokerType valueOf(int code) {
        switch (code) {
        case 1:
            return ORDINARY;
        case 2:
            return TRACE;
         default:
             return null;
        }
    }

    public static void main(String[] args) {
        BrokerType.ORDINARY.toString();
        System.out.println();
    }
}
