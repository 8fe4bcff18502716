package com.raldevik.util.tracelogging;

import java.util.logging.Logger;

/**
 * Hands out the java.util.logging loggers of the product.
 */
public final class APLogManager
{
    private APLogManager() {} // statics only

    /** The logger of the given name. */
    public static Logger getLogger(String name)
    {
        return Logger.getLogger(name);
    }
}
