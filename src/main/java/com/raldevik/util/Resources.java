package com.raldevik.util;

import java.io.InputStream;

/**
 * Class-path resources.
 */
public final class Resources
{
    private Resources() {} // statics only

    /**
     * The resource name (a path like com/raldevik/x/File.xml) through the class
     * loader of anchor, else the context class loader; null if it is not found.
     */
    public static InputStream getResourceAsStream(String name, Class anchor)
    {
        ClassLoader loader = anchor.getClassLoader();
        InputStream in = loader != null ? loader.getResourceAsStream(name) : ClassLoader.getSystemResourceAsStream(name);
        if (in == null) {
            ClassLoader ctx = Thread.currentThread().getContextClassLoader();
            if (ctx != null) in = ctx.getResourceAsStream(name);
        }
        return in;
    }
}
