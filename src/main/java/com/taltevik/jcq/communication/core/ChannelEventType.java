/*
 * Kinds of channel event: open, close, error and three idle timeouts.
 */
package com.taltevik.jcq.communication.core;

public enum ChannelEventType {
    CONNECT,
    CLOSE,
    EXCEPTION,
    ALL_IDLE,
    READ_IDLE,
    WRITE_IDLE
}
