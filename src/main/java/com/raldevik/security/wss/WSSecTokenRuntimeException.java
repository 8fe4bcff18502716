package com.raldevik.security.wss;

/**
 * Thrown when a security token cannot be processed.
 */
public class WSSecTokenRuntimeException extends RuntimeException {

    public WSSecTokenRuntimeException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
