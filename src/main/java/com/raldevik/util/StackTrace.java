package com.raldevik.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stack traces as text.
 */
public final class StackTrace
{
    private StackTrace() {} // statics only

    /** The printed stack trace of t. */
    public static String getStackTrace(Throwable t)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /** The stack trace of the calling thread. */
    public static String getStackTrace()
    {
        return getStackTrace(new Throwable("stack trace"));
    }
}
