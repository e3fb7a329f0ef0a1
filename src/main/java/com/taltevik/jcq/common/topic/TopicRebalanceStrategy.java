/*
 * Holds one rebalance strategy, ROUND_ROBIN with code 1, and converts codes back to constants.
 */
package com.taltevik.jcq.common.topic;

public enum TopicRebalanceStrategy {

    ROUND_ROBIN(1),

    ;

    int code;

    TopicRebalanceStrategy(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Any code other than 1 returns null.
     */
    public static TopicRebalanceStrategy valueOf(int code) {
        switch (code) {
            case 1:
                return ROUND_ROBIN;
            default:
                return null;
        }
    }
}
