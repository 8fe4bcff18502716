package com.raldevik.security.util;

/**
 * Thrown when the WS-Security header of a message does not protect it.
 */
public class SecurityHeaderException extends Exception {

    public SecurityHeaderException(String msg) {
        super(msg);
    }
}
