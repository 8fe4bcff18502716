package com.raldevik.wsclient;

import com.raldevik.util.RuntimeExceptionWithCause;

/**
 *   A runtime exception indicating something went bad in transmitting application security information
 */
public class IdentityTransmissionRuntimeException extends RuntimeExceptionWithCause {


    public IdentityTransmissionRuntimeException() {

    }

    public IdentityTransmissionRuntimeException(String message) {

        super(message);
    }

    /**
     * Carries the underlying failure as its cause, together with a message.
     */
    public IdentityTransmissionRuntimeException(String message, Throwable cause) {

        super(message, cause);
    }
}
