package com.raldevik.util.trace;

/**
 * The exception is thrown from the TraceClient class when the agent
 * sends back an unexpected or malformed reply.
 *
 */
public class TraceClientException extends Exception {

    /**
     * Message only. TraceClient fills it from its error texts.
     */
    public TraceClientException(String s) {
        super(s);
    }
}
