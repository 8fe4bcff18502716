package com.raldevik.container.impl.jboss;

/**
 * Thrown when a JBoss configuration file (server.xml, jboss-service.xml, jboss-beans.xml)
 * cannot be read or does not have the expected content.
 */
public class InvalidDescriptorException extends Exception {

    public InvalidDescriptorException(String message) {
        super(message);
    }

    public InvalidDescriptorException(Throwable cause) {
        super(cause);
    }
}
