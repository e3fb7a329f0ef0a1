package com.taltevik.jcq.common.message;

/**
 * @Description: 消费者回复ACK的操作状态
 */

public enum AckAction {
    /**
     * Constant order sets each ordinal, so reordering changes ordinal() and compareTo results.
     */
    SUCCESS, // 消费成功
    CONSUME_FAILED, // 消费失败
    RESEND, // 重投
    DISCARD; // 丢弃
}
