package com.raldevik.util;

/**
 * An Exception that carries the exception that caused it.
 */
public class ExceptionWithCause extends Exception
{
    /**
     * Exception keeps the cause, and getCause() returns it.
     */
    public ExceptionWithCause(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
