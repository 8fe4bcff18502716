package com.raldevik.util.rest;

/**
 * Generic exception denoting that something went wrong when signing a REST
 * message.  The message of the exception will indicate what triggered the
 * exception.
 *
 */

public class RESTSignatureException extends Exception {

    public RESTSignatureException(String message) {
        super(message);
    }
    /**
     * Keeps the underlying exception as the cause, which getCause returns later.
     */
    public RESTSignatureException(String message, Exception reason) {
        super(message, reason);
    }
}
