/*
 * Defines two topic types, NORMAL with code 1 and GLOBAL_ORDER with code 2, and converts codes
 * back to constants.
 */
package com.taltevik.jcq.common.topic;

public enum TopicType {

    NORMAL(1),

    GLOBAL_ORDER(2),
    ;

    int code;

    TopicType(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    /**
     * Unknown codes return null.
     */
    public static TopicType valueOf(int code) {
        switch (code) {
            case 1:
                return NORMAL;
            case 2:
                return GLOBAL_ORDER;
            default:
                return null;
        }
    }
}
