package com.raldevik.util;

import com.raldevik.util.security.APIdentity;

/**
 * Holds, per thread, the processing context and the identity of the request
 * being processed.
 */
public final class ProcessingContextHolder
{
    private static final ThreadLocal s_context = new ThreadLocal();
    private static final ThreadLocal s_identity = new ThreadLocal();

    private ProcessingContextHolder() {} // statics only

    /** The processing context of this thread, or null. */
    public static IProcessingContext getProcessingContext()
    {
        return (IProcessingContext) s_context.get();
    }

    /** Sets the processing context of this thread (null clears it). */
    public static void setProcessingContext(IProcessingContext ctx)
    {
        s_context.set(ctx);
    }

    /** The identity this thread acts for, or null. */
    public static APIdentity getCurrentIdentity()
    {
        return (APIdentity) s_identity.get();
    }

    /** Sets the identity this thread acts for (null clears it). */
    public static void setCurrentIdentity(APIdentity identity)
    {
        s_identity.set(identity);
    }
}
