package com.raldevik.util.wsclient;

/**
 * Thrown when errors occur during SOAP broker processing when trying
 * to login.
 */
public class SimpleLoginException extends SOAPBrokerException
{
    /**
     * The reason is always UNAUTHORIZED, so callers can catch it as SOAPBrokerException.
     */
    public SimpleLoginException(Exception e)
    {
        super(e, SimpleLoginException.UNAUTHORIZED);
    }
}
