package com.raldevik.util;

/**
 * Checks of conditions that must hold; a failed one throws IllegalStateException.
 */
public final class Assert
{
    private Assert() {} // statics only

    /** Throws if cond is false; what names the condition. */
    public static void check(boolean cond, String what)
    {
        if (!cond) throw new IllegalStateException(Package.errors.getText("assert-failed", what));
    }

    /** Throws if o is null; what names the value. */
    public static void isNotNull(Object o, String what)
    {
        if (o == null) throw new IllegalStateException(Package.errors.getText("assert-null", what));
    }

    /** Marks an argument that is not used. */
    public static void unusedArg(Object o)
    {
    }
}
