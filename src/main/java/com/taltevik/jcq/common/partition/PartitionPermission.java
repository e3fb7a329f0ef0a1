/*
 * Bit-flag permission of a partition with conversions to and from TopicPermission and from the
 * strings PUBSUB, PUB and SUB. join narrows a partition permission by a topic permission, and
 * isReadable and isWriteable compare codes against the enum's own values.
 */
package com.taltevik.jcq.common.partition;

import com.taltevik.jcq.common.topic.TopicPermission;

public enum PartitionPermission {

    /**
     * Codes: NONE is 0, READ is 1, WRITE is 2 and READ_WRITE is 3, i.e. 1 | 2.
     */
    READ(1), WRITE(1 << 1), READ_WRITE(1 << 0 | 1 << 1), NONE(0);

    private int code;

    PartitionPermission(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Any other string, including lowercase "pub", gives NONE; a null argument throws
     * NullPointerException from the string switch.
     */
    public static PartitionPermission parse(String permission) {
        switch (permission) {
            case "PUBSUB":
                return PartitionPermission.READ_WRITE;
            case "PUB":
                return PartitionPermission.WRITE;
            case "SUB":
                return PartitionPermission.READ;
            default:
                return PartitionPermission.NONE;
        }
    }

    /**
     * Inverse of convert for the three granting values; NONE and null both become FORBIDDEN.
     */
    public static TopicPermission toTopicPermission(PartitionPermission partitionPermission) {
        if (partitionPermission == null) {
            return TopicPermission.FORBIDDEN;
        }
        switch (partitionPermission) {
            case READ_WRITE:
                return TopicPermission.PUBSUB;
            case WRITE:
                return TopicPermission.PUB;
            case READ:
                return TopicPermission.SUB;
            default:
                return TopicPermission.FORBIDDEN;
        }
    }

    /**
     * Null, or any value other than PUBSUB, PUB and SUB, such as FORBIDDEN, gives NONE.
     */
    public static PartitionPermission convert(TopicPermission topicPermission) {
        if (topicPermission == null) {
            return PartitionPermission.NONE;
        }
        switch (topicPermission) {
            case PUBSUB:
                return PartitionPermission.READ_WRITE;
            case PUB:
                return PartitionPermission.WRITE;
            case SUB:
                return PartitionPermission.READ;
            default:
                return PartitionPermission.NONE;
        }
    }

    /**
     * Keeps only rights both sides grant, e.g. READ_WRITE with PUB gives WRITE and READ with PUB
     * gives NONE; null on either side gives NONE.
     */
    public static PartitionPermission join(PartitionPermission partitionPermission, TopicPermission topicPermission) {

        if (partitionPermission == null || topicPermission == null) {
            return PartitionPermission.NONE;
        }
        switch (partitionPermission) {
            case READ_WRITE:
                if (topicPermission == TopicPermission.PUB) {
                    return PartitionPermission.WRITE;
                }
                if (topicPermission == TopicPermission.SUB) {
                    return PartitionPermission.READ;
                }
                if (topicPermission == TopicPermission.FORBIDDEN) {
                    return PartitionPermission.NONE;
                }
                // Reached for PUBSUB and for any TopicPermission value other than PUB, SUB and
                // FORBIDDEN.
                return PartitionPermission.READ_WRITE;

            case WRITE:
                if (topicPermission == TopicPermission.PUBSUB || topicPermission == TopicPermission.PUB) {
                    return PartitionPermission.WRITE;
                }
                return PartitionPermission.NONE;

            case READ:
                if (topicPermission == TopicPermission.PUBSUB || topicPermission == TopicPermission.SUB) {
                    return PartitionPermission.READ;
                }
                return PartitionPermission.NONE;

            default:
                return PartitionPermission.NONE;

        }

    }

    /**
     * Compares whole codes rather than testing bits: READ and READ_WRITE are readable, while WRITE
     * and NONE are not.
     */
    public boolean isReadable() {
        return this.code == READ.code ||
                this.code == READ_WRITE.code;
    }

    public boolean isWriteable() {
        return this.code == WRITE.code ||
                this.code == READ_WRITE.code;
    }
}
