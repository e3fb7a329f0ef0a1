/*
 * Maps five permission levels to int codes 1 to 5 and back, and answers whether a level allows
 * reading or writing.
 */
package com.taltevik.jcq.common.topic;

public enum TopicPermission {

    SUB(1),

    PUB(2),

    PUBSUB(3),

    FORBIDDEN(4),

    ADMIN(5),
    ;

    int code;

    TopicPermission(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Overloads the built-in valueOf(String); any code outside 1 to 5 yields null instead of an
     * exception.
     */
    public static TopicPermission valueOf(int code) {
        switch (code) {
            case 1:
                return SUB;
            case 2:
                return PUB;
            case 3:
                return PUBSUB;
            case 4:
                return FORBIDDEN;
            case 5:
                return ADMIN;
            default:
                return null;
        }
    }

    /**
     * SUB, PUBSUB and ADMIN can read; PUB, PUBSUB and ADMIN can write; FORBIDDEN can do neither.
     */
    public boolean isReadable() {
        return code == SUB.getCode() || code == PUBSUB.getCode() || code == ADMIN.getCode();
    }

    public boolean isWriteable() {
        return code == PUB.getCode() || code == PUBSUB.getCode() || code == ADMIN.getCode();
    }
}
