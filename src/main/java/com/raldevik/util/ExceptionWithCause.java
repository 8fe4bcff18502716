package com.raldevik.util;

/**
 * A Exception that carries the exception that caused it.
 */
public class ExceptionWithCause extends Exception
{
    public ExceptionWithCause(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
