/*
 * Communication exception for failures tied to a communication unit, with or without a cause.
 */
package com.taltevik.jcq.communication.exception;

public class CommunicationUnitException extends CommunicationException{

    public CommunicationUnitException(String message) {
        super(message);
    }

    public CommunicationUnitException(String message, Throwable cause) {
        super(message, cause);
    }

}
