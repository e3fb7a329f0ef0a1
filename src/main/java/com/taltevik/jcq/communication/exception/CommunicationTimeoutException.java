/*
 * Signals that no response arrived on a channel within the allowed time. The address-and-timeout
 * constructors build a message naming both, and the shorter one passes no cause.
 */
package com.taltevik.jcq.communication.exception;

public class CommunicationTimeoutException extends CommunicationException {

    public CommunicationTimeoutException(String message) {
        super(message);
    }

    public CommunicationTimeoutException(String address, long timeoutMillis) {
        this(address, timeoutMillis, null);
    }

    public CommunicationTimeoutException(String address, long timeoutMillis, Throwable cause) {
        super(
                String.format("wait response on channel <%s> but timeout %d with milliseconds",
                        address, timeoutMillis),
                cause);
    }
}
