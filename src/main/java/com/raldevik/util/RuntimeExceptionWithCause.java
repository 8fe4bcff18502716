package com.raldevik.util;

/**
 * A RuntimeException that carries the exception that caused it.
 */
public class RuntimeExceptionWithCause extends RuntimeException
{
    public RuntimeExceptionWithCause()
    {
    }

    public RuntimeExceptionWithCause(String msg)
    {
        super(msg);
    }

    public RuntimeExceptionWithCause(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
