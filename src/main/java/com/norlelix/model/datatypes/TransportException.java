package com.norlelix.model.datatypes;

/**
 * Thrown when a call to the back end fails or its transport cannot be started or stopped.
 */
public class TransportException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Keeps the message only; the cause-taking constructor keeps the underlying failure.
     */
    public TransportException(String message) {
        super(message);
    }

    public TransportException(Throwable cause) {
        super(cause);
    }
}
