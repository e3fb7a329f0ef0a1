package com.taltevik.jcq.client.Exception;

/**
 * Thrown by the client for invalid input, wrong client state and failed remote calls. The code is
 * one of {@link ClientExceptionCode}; a message-only exception carries OTHER.
 */
public class ClientException extends Exception {

    private int code = ClientExceptionCode.OTHER.getCode();

    public ClientException(String message) {
        super(message);
    }

    public ClientException(String message, int code) {
        super(message);
        this.code = code;
    }

    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public int getCode() {
        return code;
    }
}
