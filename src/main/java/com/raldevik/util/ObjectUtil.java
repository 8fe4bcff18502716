package com.raldevik.util;

/**
 * Object helpers.
 */
public final class ObjectUtil
{
    private ObjectUtil() {} // statics only

    /** Null-safe equality. */
    public static boolean equals2(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    /** hash combined with the hash code of o (0 for null). */
    public static int hashCode(Object o, int hash)
    {
        return hash * 31 + (o == null ? 0 : o.hashCode());
    }

    /** The exception to throw from an operation that obj does not support. */
    public static RuntimeException unsupportedOperation(Object obj)
    {
        return new UnsupportedOperationException(
            Package.errors.getText("unsupported-operation", obj.getClass().getName()));
    }

    /** The message of t, or its class name if it has none. */
    public static String getMessage(Throwable t)
    {
        String msg = t.getMessage();
        return msg != null ? msg : t.getClass().getName();
    }

    /** True when running on .NET; this Java build never does. */
    public static boolean isDotNet()
    {
        return false;
    }

    /** The memory and thread counts of the JVM, for log messages about failed I/O. */
    public static String getResourceLoggingInfo()
    {
        Runtime rt = Runtime.getRuntime();
        return Package.errors.getText("resource-logging-info", new Object[] {
            String.valueOf(rt.freeMemory()), String.valueOf(rt.totalMemory()),
            String.valueOf(rt.maxMemory()), String.valueOf(Thread.activeCount()) });
    }
}
